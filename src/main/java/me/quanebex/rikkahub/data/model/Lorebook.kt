/*
 * Models world books and decides when an entry fires: extractContextForMatching builds a scan
 * window from the newest messages, and isTriggered looks for the entry's keywords in it. When the
 * two are chained, a scanDepth of zero or less gives an empty window, and an empty window never
 * triggers.
 */
package me.quanebex.rikkahub.data.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import me.quanebex.ai.ui.UIMessage

/**
 * A world book: facts about the story's world that enter the prompt only when their entry is
 * triggered by the recent conversation.
 */
@Serializable
data class Lorebook(
    val id: Uuid = Uuid.random(),
    val name: String = "",
    val enabled: Boolean = true,
    val entries: List<LorebookEntry> = emptyList(),
)

/**
 * One fact of a [Lorebook]. A dynamic entry's text may be replaced by a state the app keeps for it
 * (keyed by the entry id); scanDepth is how many recent messages its keywords are looked for in.
 */
@Serializable
data class LorebookEntry(
    val id: Uuid = Uuid.random(),
    val name: String = "",
    val content: String = "",
    val keywords: List<String> = emptyList(),
    val scanDepth: Int = 4,
    val dynamic: Boolean = false,
)

/**
 * An entry is triggered when one of its non-blank keywords appears in the context, ignoring case.
 * An entry without keywords never triggers, so it cannot fill every prompt by accident.
 */
fun isTriggered(entry: LorebookEntry, context: String): Boolean {
    if (context.isBlank()) return false
    /**
     * Keywords are trimmed and blank ones dropped, then matched as case-insensitive substrings;
     * e.g. [" Dragon ", ""] against "the dragon sleeps" gives true, and "art" would also match
     * "party".
     */
    return entry.keywords
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .any { keyword -> context.contains(keyword, ignoreCase = true) }
}

/**
 * The text of the last [scanDepth] messages, one per line. A depth of zero or less gives "", which
 * callers treat as "no scan window".
 */
fun extractContextForMatching(messages: List<UIMessage>, scanDepth: Int): String {
    if (scanDepth <= 0) return ""
    // takeLast copes with a depth above the list size: depth 4 over 2 messages joins both.
    return messages.takeLast(scanDepth).joinToString(separator = "\n") { it.toText() }
}
