/*
 * Turns a free-text story instruction into a StoryUserIntentConstraint by trying, in order, an
 * explicit prefix, an instructed character line, a bare speaker-plus-speech match and a lone
 * quoted line, returning the default constraint when none applies. Every speaker test runs against
 * one set of names built from the name, aliases and keywords of both card lists. The private
 * helpers below serve extractInstructedCharacterSpeech, which first looks for speech tagged with a
 * known name and a speech verb, then tries its own fixed patterns.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.StoryUserIntentConstraint
import me.quanebex.rikkahub.data.model.StoryUserIntentKind

fun detectStoryUserIntentConstraint(
    userIntent: String,
    activeCharacterCards: List<CharacterCard>,
    fallbackCharacterCards: List<CharacterCard>,
): StoryUserIntentConstraint {
    val trimmed = userIntent.trim()
    // Blank input returns the default constraint before the name set is built.
    if (trimmed.isBlank()) return StoryUserIntentConstraint()

    // Active and fallback cards share one set, so a name known only from the fallback list still
    // counts; blank entries are dropped so each kept name has content for the containment checks.
    val knownNames = (activeCharacterCards + fallbackCharacterCards)
        .flatMap { card -> listOf(card.name) + card.aliases + card.keywords }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()

    // A blank prefix matches nothing, so only an input that starts with a given prefix is MustInclude.
    val explicitPrefix = listOf("", "", "", "", "", "", "", "")
        .firstOrNull { prefix -> prefix.isNotEmpty() && trimmed.startsWith(prefix) }
    if (explicitPrefix != null) {
        val mustInclude = trimmed.removePrefix(explicitPrefix).trim()
        // A prefix followed only by blanks does not return here and falls through to the later
        // checks.
        if (mustInclude.isNotBlank()) {
            return StoryUserIntentConstraint(
                kind = StoryUserIntentKind.MustInclude,
                mustIncludeLines = listOf(mustInclude),
                note = "这是用户明确指定必须写进正文的内容。",
            )
        }
    }

    // Instructed speech is tried before the bare speaker pattern below, so its result wins when
    // both could match.
    val instructedSpeech = extractInstructedCharacterSpeech(trimmed, knownNames)
    if (instructedSpeech != null) {
        return StoryUserIntentConstraint(
            kind = StoryUserIntentKind.CharacterSpeech,
            speaker = instructedSpeech.speaker,
            mustIncludeLines = instructedSpeech.mustIncludeLines,
            note = "这是用户指定的角色发言，必须在接下来的正文中实际说出来。",
        )
    }

    Regex("").matchEntire(trimmed)?.let { result ->
        val speaker = result.groupValues[1].trim()
        val speech = result.groupValues[2].trim()
        // A speaker that overlaps no known name falls through to the quoted-line check rather than
        // producing a speech constraint.
        if (speaker.isNotBlank() && speech.isNotBlank() && looksLikeKnownCharacterSpeaker(speaker, knownNames)) {
            return StoryUserIntentConstraint(
                kind = StoryUserIntentKind.CharacterSpeech,
                speaker = speaker,
                mustIncludeLines = listOf(speaker + "" + speech),
                note = "这是用户指定的角色发言，必须在接下来的正文中实际说出来。",
            )
        }
    }

    // Only text of at most 160 characters that is wholly wrapped in one matching quote pair
    // counts; a quoted line of 170 characters gets the default constraint.
    if (trimmed.length <= 160 && isStandaloneQuotedSpeech(trimmed)) {
        return StoryUserIntentConstraint(
            kind = StoryUserIntentKind.MustInclude,
            mustIncludeLines = listOf(trimmed),
            note = "这段台词不能只概括其含义，必须进入正文。",
        )
    }

    return StoryUserIntentConstraint()
}

private fun extractInstructedCharacterSpeech(text: String, knownNames: Set<String>): InstructedCharacterSpeech? {
    // One leading sequencing word is stripped first, so the tagged-speech search and the patterns
    // see the same cleaned text.
    val normalized = text.replace(Regex("^(接下来|下一句|然后)\\s*"), "").trim()
    extractNarrativeTaggedSpeech(normalized, knownNames)?.let { return it }
    listOf(
        Regex(""),
        Regex(""),
        Regex(""),
        Regex("^(.{1,24}?)(?:说|开口|回答|问|询问|告诉|喊|低声说|轻声说)\\s*[“\"「『](.+)[”\"」』]$"),
        Regex(""),
    ).forEach { regex ->
        val result = regex.matchEntire(normalized) ?: return@forEach
        // Group 1 is the speaker and group 2 the speech, and the speaker is trimmed after its
        // prefixes are removed.
        val speaker = result.groupValues[1]
            .removePrefix("")
            .removePrefix("")
            .removePrefix("")
            .trim()
        val speech = result.groupValues[2].trim()
        // The first pattern whose match has non-blank speech and a known speaker returns, so later
        // patterns are not tried.
        if (speech.isNotBlank() && looksLikeKnownCharacterSpeaker(speaker, knownNames)) {
            return InstructedCharacterSpeech(speaker = speaker, mustIncludeLines = listOf(speaker + "" + speech))
        }
    }
    return null
}

private fun extractNarrativeTaggedSpeech(text: String, knownNames: Set<String>): InstructedCharacterSpeech? {
    // Longest names go first, so with both "Anna" and "Ann" known, "Anna" is tried before its
    // shorter overlap.
    val candidates = knownNames
        .map { it.trim() }
        .filter { it.length in 1..24 }
        .distinct()
        .sortedByDescending { it.length }
    val speechVerbs = "(?:说着|笑着说|低声说道|轻声说道|说道|笑道|冷笑道|开口道|回答道|问道|喃喃道|喊道|叫道|说)"

    candidates.forEach { speaker ->
        val pattern = Regex(
            "" +
                Regex.escape(speaker) +
                "" +
                speechVerbs +
                "",
        )
        // A match without the three groups (prefix, verb, tail) leaves nothing to read.
        val result = pattern.matchEntire(text)?.takeIf { it.groupValues.size > 3 } ?: return@forEach
        if (!looksLikeKnownCharacterSpeaker(speaker, knownNames)) return@forEach

        val prefix = result.groupValues[1]
        val speechVerb = result.groupValues[2]
        val tail = splitNarrativeTail(result.groupValues[3], speechVerb)
        val prefixSpeech = extractSpeechBeforeSpeaker(prefix)
        val speech = joinNarrativeSpeech(prefixSpeech, tail.speech)
        // The speech line comes first, then each action with the speaker attached; duplicates are
        // removed and at most three lines are kept, so speech plus three actions keeps only the
        // first two actions.
        val lines = buildList {
            if (speech.isNotBlank()) add(speaker + "" + speech)
            tail.actions.forEach { action ->
                normalizeNarrativeAction(speaker, action).takeIf { it.isNotBlank() }?.let(::add)
            }
        }.distinct().take(3)
        // An empty list moves on to the next, shorter candidate.
        if (lines.isNotEmpty()) return InstructedCharacterSpeech(speaker = speaker, mustIncludeLines = lines)
    }
    return null
}

/**
 * Text before the speaker becomes speech unless it starts with one of the listed openings or is
 * longer than 80 characters; in those cases the result is empty.
 */
private fun extractSpeechBeforeSpeaker(prefix: String): String {
    val cleaned = prefix.trim()
        .removePrefix("")
        .removePrefix("")
        .trim()
    if (cleaned.isBlank()) return ""
    if (cleaned.startsWith("") ||
        cleaned.startsWith("") ||
        cleaned.startsWith("") ||
        cleaned.startsWith("") ||
        cleaned.startsWith("") ||
        cleaned.startsWith("") ||
        cleaned.startsWith("")
    ) {
        return ""
    }
    if (cleaned.length > 80) return ""
    return cleaned.trim()
}

private fun splitNarrativeTail(tail: String, speechVerb: String): NarrativeTail {
    val cleaned = tail.trim()
    // A blank tail yields neither speech nor actions.
    if (cleaned.isBlank()) return NarrativeTail(speech = "", actions = emptyList())
    val actionLead = Regex("")
    if (speechVerb == "" && actionLead.containsMatchIn(cleaned)) {
        return NarrativeTail(speech = "", actions = listOf("" + cleaned))
    }
    // When the pattern matches, groups 1 and 2 form the speech and groups 3 and 4 the single
    // action; otherwise the whole tail is treated as speech.
    Regex("").matchEntire(cleaned)?.let { result ->
        val speech = (result.groupValues[1] + result.groupValues[2]).trim()
        val action = (result.groupValues[3] + result.groupValues[4]).trim()
        return NarrativeTail(speech = speech, actions = listOf(action))
    }
    return NarrativeTail(speech = cleaned, actions = emptyList())
}

private fun joinNarrativeSpeech(prefixSpeech: String, tailSpeech: String): String {
    val prefix = prefixSpeech.trim()
    val tail = tailSpeech.trim()
    // If either part is blank the other is used alone; otherwise a prefix ending in one of the
    // listed endings is joined directly, and any other prefix takes the separator.
    return when {
        prefix.isBlank() -> tail
        tail.isBlank() -> prefix
        prefix.endsWith("") || prefix.endsWith("") || prefix.endsWith("") -> prefix + tail
        else -> prefix + "" + tail
    }.trim()
}

private fun normalizeNarrativeAction(speaker: String, action: String): String {
    val cleaned = action.trim()
    if (cleaned.isBlank()) return ""
    return when {
        // An action that already starts with the speaker is kept unchanged; every other branch
        // prepends the speaker.
        cleaned.startsWith(speaker) -> cleaned
        cleaned.startsWith("") -> speaker + cleaned
        cleaned.startsWith("") -> speaker + cleaned
        else -> speaker + cleaned
    }
}

private fun looksLikeKnownCharacterSpeaker(speaker: String, knownNames: Set<String>): Boolean {
    // Speakers outside 1..24 characters or containing a newline are rejected; otherwise a
    // case-insensitive equality or containment in either direction is enough, so "Ann" matches the
    // known name "Anna".
    if (speaker.length !in 1..24 || speaker.any { it == '\n' }) return false
    return knownNames.any { name ->
        name.equals(speaker, ignoreCase = true) ||
            name.contains(speaker, ignoreCase = true) ||
            speaker.contains(name, ignoreCase = true)
    }
}

private fun isStandaloneQuotedSpeech(text: String): Boolean {
    val trimmed = text.trim()
    // The length check stops a lone straight double quote, where opener and closer are the same
    // character, from counting as quoted speech.
    return listOf('“' to '”', '"' to '"', '「' to '」', '『' to '』').any { (open, close) ->
        trimmed.length >= 2 && trimmed.first() == open && trimmed.last() == close
    }
}

/** A line the user wrote for a known character: who speaks, and the lines the text must contain. */
private data class InstructedCharacterSpeech(
    val speaker: String,
    val mustIncludeLines: List<String>,
)

/** What follows a speech verb: the spoken part, then any actions written after it. */
private data class NarrativeTail(
    val speech: String,
    val actions: List<String>,
)
