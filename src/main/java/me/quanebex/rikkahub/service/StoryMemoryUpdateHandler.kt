/*
 * Turns a conversation's messages into stored story memory. It sends chunks of messages to the
 * current chat model and merges each JSON reply into the scene, relationship-fact, story-event,
 * user-preference and chapter-intent repositories. Source messages are the archived entries
 * followed by the live non-system messages, cut into chunks by a message cap and a character cap.
 * StoryMemoryUpdateHandler.scanStoryMemory walks the chunks in order, keeps the finished chunk ids
 * in memory under a conversation-and-branch key, and passes each parsed reply to mergeDraft.
 * maintainStoryTimeline sends stored events in groups with their source text and writes back story
 * times and places; the top-level helpers build keys, compare payloads, plan fact merges and
 * normalize model output.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlin.uuid.Uuid
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.StoryEventDraft
import me.quanebex.rikkahub.data.model.StoryMemoryArchivedMessage
import me.quanebex.rikkahub.data.model.StoryMemoryDraft
import me.quanebex.rikkahub.data.model.isStoryMemoryCompressedSummary
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Builds one timeline prompt chunk from a group of events. The id joins the first and last event
 * ids with the group size, so events e1, e2, e3 give "timeline:e1:e3:3". lastMessageId takes the
 * last event's sourceMessageId and falls back to its messageNodeId.
 */
private fun List<StoryEventEntity>.toTimelineMaintenanceScanChunk(
    sourceMessages: List<Pair<String, String>>,
): StoryMemoryScanChunk {
    // With duplicate message ids, toMap keeps the last pair for that id.
    val sourceTextById = sourceMessages.toMap()
    return StoryMemoryScanChunk(
        id = "timeline:${firstOrNull()?.id.orEmpty()}:${lastOrNull()?.id.orEmpty()}:$size",
        lastMessageId = lastOrNull()?.sourceMessageId ?: lastOrNull()?.messageNodeId,
        messageCount = size,
        text = joinToString("\n\n") { event ->
            val sourceText = sourceTextById[event.sourceMessageId]
                ?: sourceTextById[event.messageNodeId]
                ?: ""
            // Each event becomes a labelled block. A blank time or location is written as a
            // placeholder, so the model sees the field as unset rather than missing.
            buildString {
                appendLine("EVENT:")
                appendLine("title: ${event.title}")
                appendLine("summary: ${event.summary}")
                appendLine("currentStoryTime: ${event.storyStartTime.ifBlank { "(unmarked)" }}")
                appendLine("currentLocation: ${event.locationLabel.ifBlank { "(unknown)" }}")
                if (sourceText.isNotBlank()) {
                    appendLine("source:")
                    // Each event's source text is capped at 1,400 chars. A full group of ten
                    // events therefore carries at most 14,000 source chars plus the event fields.
                    appendLine(sourceText.take(1400))
                }
            }.trim()
        }
    )
}

/**
 * Reduces an event to the fields listed in the timeline prompt. The id is the value the model is
 * asked to echo back as eventId.
 */
private fun StoryEventEntity.toTimelineMaintenanceInputEvent(): TimelineMaintenanceInputEvent {
    return TimelineMaintenanceInputEvent(
        id = id,
        title = title,
        summary = summary,
        locationLabel = locationLabel,
    )
}

private fun StoryEventDraft.toTimelineMaintenanceInputEvent(id: String): TimelineMaintenanceInputEvent {
    return TimelineMaintenanceInputEvent(
        id = id,
        title = title,
        summary = summary,
        locationLabel = locationLabel,
    )
}

private const val STORY_EVENT_EMBEDDING_MAX = 12
private const val STORY_EVENT_RETRIEVAL_LIMIT = 12
/**
 * Chunk caps for the scan. A chunk is closed before a message that would push its text past 10,000
 * chars, or once it already holds 14 messages.
 */
private const val STORY_MEMORY_SCAN_CHARS = 10_000
private const val STORY_MEMORY_SCAN_MESSAGES = 14
private const val STORY_MEMORY_CHARS = 8_000
private const val STORY_MEMORY_MESSAGES = 8
/**
 * Limit for each scan model call. When it expires, scanStoryMemory stops and returns Timeout.
 */
private const val STORY_MEMORY_TIMEOUT_MS = 30_000L
/**
 * Number of events sent in one timeline prompt. Events are grouped in their sorted order.
 */
private const val TIMELINE_MAINTENANCE_EVENTS_PER_CHUNK = 10
/**
 * Limit for each timeline model call. When it expires, only that group is skipped and the run goes
 * on.
 */
private const val TIMELINE_MAINTENANCE_TIMEOUT_MS = 45_000L
private const val USER_PREFERENCE_RETRIEVAL_LIMIT = 8

/**
 * Log tag for replies that cannot be decoded.
 */
private const val STORY_MEMORY_TAG = "StoryMemoryUpdate"

/**
 * Builds a scan chunk from (message id, text) pairs. The id is first id, last id and count, so
 * ["a","b","c"] gives "a:c:3"; scan progress is matched by this id. The texts are joined with
 * blank lines between them.
 */
private fun List<Pair<String, String>>.toStoryMemoryScanChunk(): StoryMemoryScanChunk {
    val messageIds = map { it.first }
    return StoryMemoryScanChunk(
        id = "${messageIds.firstOrNull().orEmpty()}:${messageIds.lastOrNull().orEmpty()}:${messageIds.size}",
        lastMessageId = messageIds.lastOrNull(),
        messageCount = size,
        text = joinToString("\n\n") { message -> message.second },
    )
}

/**
 * Total messages across the given chunks; used for the progress counters.
 */
private fun messagesCount(chunks: List<StoryMemoryScanChunk>): Int {
    return chunks.sumOf { it.messageCount }
}

/**
 * Key for scan progress: the conversation id, then the hash of the branch path joined with "|".
 * Path ["m1","m2"] hashes "m1|m2". resetStoryMemory relies on the "conversationId:" prefix to drop
 * every branch's progress at once.
 */
fun storyMemoryScanProgressKey(
    conversationId: Uuid,
    branchPath: List<String>,
): String {
    return "$conversationId:${stableBranchKey(branchPath)}"
}

/**
 * Trims and lowercases a title so that a timeline hint can be matched to an event by title when
 * its eventId does not match.
 */
private fun storyEventTimeHintKey(title: String): String {
    return title.trim().lowercase().replace(Regex(""), "")
}

/**
 * Live messages skip system roles, compressed-summary messages and blank text, and each is tagged
 * with its role. Archived entries go first.
 */
private fun buildStoryMemorySourceMessages(conversation: Conversation): List<Pair<String, String>> {
    val liveSourceMessages = conversation.currentMessages
        .filter { it.role != MessageRole.SYSTEM }
        .filterNot { it.isStoryMemoryCompressedSummary() }
        .mapNotNull { it.toStoryMemorySourceEntry() }
        .map { it.id to it.text }
    val archivedSourceMessages = conversation.storyMemoryArchive
        .mapNotNull { it.normalizedStoryMemoryEntry() }
    // distinctBy keeps the first occurrence, so an archived entry wins over a live message that
    // has the same id.
    return (archivedSourceMessages + liveSourceMessages).distinctBy { it.first }
}

/**
 * Returns null for blank text. The role's name in brackets is prefixed, so the model can tell
 * speakers apart inside a chunk.
 */
private fun UIMessage.toStoryMemorySourceEntry(): StoryMemoryArchivedMessage? {
    val text = toText().trim()
    if (text.isBlank()) return null
    return StoryMemoryArchivedMessage(
        id = id.toString(),
        role = role,
        text = "[${role.name}]: $text",
    )
}

/**
 * Drops archived entries with a blank id or blank text. Kept text is only trimmed; no role tag is
 * added here.
 */
private fun StoryMemoryArchivedMessage.normalizedStoryMemoryEntry(): Pair<String, String>? {
    val normalizedText = text.trim()
    if (id.isBlank() || normalizedText.isBlank()) return null
    return id to normalizedText
}

/**
 * True when the completed ids are exactly the ids of the first n chunks, n being the set's size.
 * With chunks A, B, C, the set {A, B} passes and {B} fails because the first chunk is A. An empty
 * set always passes, and a set larger than the chunk list always fails.
 */
private fun isChronologicalProgressPrefix(
    chunks: List<StoryMemoryScanChunk>,
    completedChunkIds: Set<String>,
): Boolean {
    if (completedChunkIds.isEmpty()) return true
    if (completedChunkIds.size > chunks.size) return false
    return chunks
        .take(completedChunkIds.size)
        .map { it.id }
        .toSet() == completedChunkIds
}

/**
 * The branch path is the ids of the conversation's current messages, in order.
 */
fun currentBranchPath(conversation: Conversation): List<String> {
    return conversation.currentMessages.map { it.id.toString() }
}

// A stored branch path is compatible when it is a prefix of the current path.
fun isBranchCompatible(
    candidateBranchPathJson: String,
    currentBranchPath: List<String>,
): Boolean {
    // JSON that does not decode is treated as an empty path. Through the next check, such a row
    // then counts as compatible with every branch.
    val candidate = runCatching {
        jsonInstant.decodeFromString<List<String>>(candidateBranchPathJson)
    }.getOrDefault(emptyList())
    if (candidate.isEmpty()) return true
    // A candidate longer than the current path cannot be a prefix. Otherwise the candidate must
    // match position by position: [a,b] fits [a,b,c], while [a,x] does not.
    if (candidate.size > currentBranchPath.size) return false
    return candidate.indices.all { index -> candidate[index] == currentBranchPath[index] }
}

// Keeps only the newest fact per key; older duplicates and replaced facts are reported as stale.
fun planRelationshipFactMerge(
    currentFacts: List<RelationshipFactEntity>,
    incomingFacts: List<RelationshipFactEntity>,
    timestamp: Long,
): RelationshipFactMergePlan {
    val currentByKey = currentFacts
        .groupBy { relationshipFactCurrentKey(it.subjectName, it.targetName, it.relationType) }
    val latestByKey = currentByKey
        .mapValues { (_, group) -> group.maxByOrNull { it.updatedAt } }
    val staleIds = mutableListOf<String>()
    val upserts = mutableListOf<RelationshipFactEntity>()

    // Within each key, every fact except the newest by updatedAt is marked stale, even when no
    // incoming fact touches that key.
    currentByKey.values.forEach { group ->
        val latest = group.maxByOrNull { it.updatedAt } ?: return@forEach
        group.filter { it.id != latest.id }.forEach { fact ->
            staleIds += fact.id
        }
    }

    // Incoming facts are not compared with each other. Two incoming facts with the same key and no
    // current fact both end up in upserts.
    incomingFacts.forEach { fact ->
        val key = relationshipFactCurrentKey(fact.subjectName, fact.targetName, fact.relationType)
        val currentGroup = currentByKey[key].orEmpty()
        val latest = latestByKey[key]
        // No current fact for the key means insert. If the newest current fact carries the same
        // content, nothing is written. Otherwise the whole group goes stale and the incoming fact
        // is inserted. Example: current f1 (t=5) and f2 (t=9); an equal payload gives stale [f1],
        // while a different one gives stale [f1, f2] plus one upsert.
        val merged = when {
            latest == null -> fact.copy(validFrom = timestamp, updatedAt = timestamp)
            sameRelationshipFactPayload(latest, fact) -> null
            else -> {
                staleIds += currentGroup.map { it.id }
                fact.copy(validFrom = timestamp, updatedAt = timestamp)
            }
        }
        if (merged != null) {
            upserts += merged
        }
    }

    // distinct is needed because an older fact can be added twice: once by the group sweep and
    // again when its group is replaced.
    return RelationshipFactMergePlan(
        staleIds = staleIds.distinct(),
        upserts = upserts,
    )
}

/**
 * Trims and lowercases both names, so " X " and "Y" give "x->y".
 */
fun relationshipPairKey(subjectName: String, targetName: String): String {
    return "${subjectName.trim().lowercase()}->${targetName.trim().lowercase()}"
}

fun relationshipFactCurrentKey(
    subjectName: String,
    targetName: String,
    relationType: String,
): String {
    // Appends "#" and the trimmed, lowercased relation type to the pair key, for example
    // "x->y#friend". Facts are grouped by this key when merging.
    return "${relationshipPairKey(subjectName, targetName)}#${relationType.trim().lowercase().ifBlank { "" }}"
}

/**
 * The result comes only from the stored goal, trimmed. The incoming goal does not enter the
 * result, so a scan leaves a stored goal as it is.
 */
fun preserveUserOwnedChapterGoal(existingShortGoal: String?, incomingShortGoal: String): String {
    return existingShortGoal?.trim().orEmpty().ifBlank { "" }
}

/**
 * Existing items come first, then the trimmed, non-blank incoming ones. Duplicates by normalized
 * text keep the first copy, and the list is cut to maxCount. Example: existing ["a","b"], incoming
 * [" b","c"], max 2 gives ["a","b"]; once the list is full, new items are dropped.
 */
fun mergeChapterIntentItems(existingPayload: String?, incoming: List<String>, maxCount: Int): List<String> {
    val existing = existingPayload?.let(::decodeJsonStringList).orEmpty()
    return (existing + incoming.map { it.trim() }.filter { it.isNotBlank() })
        .distinctBy { normalizeFactText(it) }
        .take(maxCount)
}

/**
 * A non-blank incoming pacing state replaces the stored one; a blank one keeps it. Either way the
 * result is cut to 120 chars.
 */
fun mergeChapterPacingState(existingPacingState: String?, incomingPacingState: String): String {
    val existing = existingPacingState?.trim().orEmpty()
    val incoming = incomingPacingState.trim()
    return (if (incoming.isNotBlank()) incoming else existing).take(120)
}

/**
 * Names are compared ignoring case. The relation type must match exactly after trimming, and
 * summaries are compared after normalization.
 */
private fun sameRelationshipFactPayload(
    current: RelationshipFactEntity,
    incoming: RelationshipFactEntity,
): Boolean {
    return current.subjectName.trim().equals(incoming.subjectName.trim(), ignoreCase = true) &&
        current.targetName.trim().equals(incoming.targetName.trim(), ignoreCase = true) &&
        current.relationType.trim() == incoming.relationType.trim() &&
        normalizeFactText(current.summary) == normalizeFactText(incoming.summary)
}

/**
 * The list fields are decoded and compared as sets, so order and repeated items do not make two
 * intents differ.
 */
private fun sameChapterIntentPayload(
    current: ChapterIntentEntity,
    incoming: ChapterIntentEntity,
): Boolean {
    return normalizeFactText(current.shortGoal) == normalizeFactText(incoming.shortGoal) &&
        decodeJsonStringSet(current.requiredBeats) == decodeJsonStringSet(incoming.requiredBeats) &&
        decodeJsonStringSet(current.blockedDecisions) == decodeJsonStringSet(incoming.blockedDecisions) &&
        normalizeFactText(current.pacingState) == normalizeFactText(incoming.pacingState) &&
        decodeJsonStringSet(current.openQuestions) == decodeJsonStringSet(incoming.openQuestions)
}

/**
 * Time and location are compared after trimming only, so a change in letter case counts as a
 * change. Character names are compared as a set.
 */
fun sameSceneStatePayload(
    current: SceneStateEntity,
    incoming: SceneStateEntity,
): Boolean {
    return current.timeLabel.trim() == incoming.timeLabel.trim() &&
        current.locationLabel.trim() == incoming.locationLabel.trim() &&
        normalizeFactText(current.situationSummary) == normalizeFactText(incoming.situationSummary) &&
        decodeJsonStringSet(current.presentCharacterNames) == decodeJsonStringSet(incoming.presentCharacterNames) &&
        normalizeFactText(current.physicalStateSummary) == normalizeFactText(incoming.physicalStateSummary)
}

/**
 * With a location, the id depends only on the conversation and the normalized location, for
 * example "c1:scene:<normalized location>". Every branch therefore shares one row id per place.
 * With no location, the id falls back to the branch's last message, as in "c1:branch:m7".
 */
fun sceneStateStorageId(conversationId: String, branchPath: List<String>, locationLabel: String): String {
    val normalizedLocation = normalizeSceneLocationKey(locationLabel)
    return if (normalizedLocation.isNotBlank()) {
        "$conversationId:scene:$normalizedLocation"
    } else {
        "$conversationId:branch:${branchPath.lastOrNull().orEmpty()}"
    }
}

fun findSceneStateForMerge(
    existingStates: List<SceneStateEntity>,
    branchPath: List<String>,
    locationLabel: String,
): SceneStateEntity? {
    val normalizedLocation = normalizeSceneLocationKey(locationLabel)
    // With no usable location, only a row whose stored path JSON exactly equals this branch's path
    // is reused; a prefix match is not enough here.
    if (normalizedLocation.isBlank()) {
        return existingStates.firstOrNull { state ->
            jsonInstant.encodeToString(branchPath) == state.branchPath
        }
    }
    // With a location, this picks the newest row on a compatible branch whose normalized location
    // matches.
    return existingStates
        .filter { state ->
            isBranchCompatible(state.branchPath, branchPath) &&
                normalizeSceneLocationKey(state.locationLabel) == normalizedLocation
        }
        .maxByOrNull { it.updatedAt }
}

/**
 * Lists the other rows for the same normalized location on compatible branches, so they can be
 * deleted after keepId is written. A blank location yields no ids.
 */
fun sceneStateDuplicateIdsForLocation(
    existingStates: List<SceneStateEntity>,
    branchPath: List<String>,
    locationLabel: String,
    keepId: String,
): List<String> {
    val normalizedLocation = normalizeSceneLocationKey(locationLabel)
    if (normalizedLocation.isBlank()) return emptyList()
    return existingStates
        .filter { it.id != keepId }
        .filter { isBranchCompatible(it.branchPath, branchPath) }
        .filter { normalizeSceneLocationKey(it.locationLabel) == normalizedLocation }
        .map { it.id }
        .distinct()
}

/**
 * Location key used for scene matching and storage ids; it is trimmed and lowercased before the
 * pattern replacements.
 */
fun normalizeSceneLocationKey(locationLabel: String): String {
    return locationLabel
        .trim()
        .lowercase()
        .replace(Regex(""), "")
        .replace(Regex(""), "")
}

/**
 * Set form of the decoded list, used for order-insensitive payload comparison.
 */
private fun decodeJsonStringSet(payload: String): Set<String> {
    return decodeJsonStringList(payload).toSet()
}

/**
 * JSON that does not decode gives an empty list. Items are trimmed, and blank ones are dropped.
 */
private fun decodeJsonStringList(payload: String): List<String> {
    return runCatching { jsonInstant.decodeFromString<List<String>>(payload) }
        .getOrDefault(emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

/**
 * String.hashCode depends only on the content, so the same path gives the same key across runs.
 */
private fun stableBranchKey(branchPath: List<String>): String {
    return branchPath.joinToString("|").hashCode().toString()
}

private fun normalizeFactText(text: String): String {
    return text.trim().replace(Regex(""), " ")
}

private fun compactFactText(value: String, limit: Int): String {
    val normalized = normalizeFactText(value)
    return if (normalized.length <= limit) normalized else normalized.take(limit - 1) + ""
}

private fun stripParentheticalAnnotations(name: String): String {
    return name.replace(Regex(""), "").trim()
}

/**
 * Splits the summary into clauses and keeps those that contain a stable hint and fewer than two
 * noise hints. Each kept clause has the target name removed and is cut from the first listed
 * sequence word to its end. The first two distinct clauses are joined and capped at 96 chars.
 */
fun normalizeRelationshipFactSummary(targetName: String, summary: String): String {
    val normalized = summary
        .replace(Regex(""), " ")
        .trim(*charArrayOf())
    // Nothing remains after cleanup, so no clause filtering is attempted.
    if (normalized.isBlank()) return ""
    val eventNoiseHints = listOf(
        "刚刚",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    val stableHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    val clauses = normalized
        .split(Regex(""))
        .map { it.trim(*charArrayOf()) }
        .filter { it.isNotBlank() }
    // Keep clauses describing a lasting relationship, not momentary actions.
    val stableClauses = clauses
        .filter { clause ->
            val lower = clause.lowercase()
            stableHints.any { lower.contains(it.lowercase()) } &&
                eventNoiseHints.count { lower.contains(it.lowercase()) } < 2
        }
        .map { clause ->
            clause
                .replace(targetName, "")
                .replace(Regex("""(具体|随后|然后|全程|当时).*$"""), "")
                .trim(*charArrayOf())
        }
        .filter { it.isNotBlank() }
        .distinct()
    // At most two clauses are kept, and the joined text is capped at 96 chars before trailing
    // characters are trimmed.
    return (stableClauses.take(2).joinToString("").take(96).trimEnd(*charArrayOf()))
}

private fun normalizeRelationType(relationType: String, summary: String): String {
    val raw = relationType.trim()
    val combined = "$raw ${summary.trim()}"
    return when {
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "") -> ""
        combined.containsAny("", "", "", "") -> ""
        raw.isNotBlank() -> raw.take(12)
        else -> ""
    }
}

private fun normalizeStoryEventType(eventType: String, title: String, summary: String): String {
    val raw = eventType.trim()
    val combined = "$raw ${title.trim()} ${summary.trim()}"
    return when {
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        combined.containsAny("", "", "", "", "") -> ""
        raw.isNotBlank() -> raw.take(12)
        else -> ""
    }
}

/**
 * Clamps the raw score to 1..5 and then caps it by hint tier: major hints allow up to 5, strong
 * hints up to 3, and anything else up to 2. The score is never raised. Example: raw 9 becomes 5,
 * then 3 when only a strong hint matches; raw 4 with no hint becomes 2.
 */
fun normalizeStoryEventImportance(
    rawImportance: Int,
    title: String,
    summary: String,
    eventType: String,
): Int {
    var normalized = rawImportance.coerceIn(1, 5)
    val combined = "${eventType.trim()} ${title.trim()} ${summary.trim()}"
    val majorHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    val strongHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    if (majorHints.any(combined::contains)) {
        normalized = normalized.coerceAtMost(5)
    } else if (strongHints.any(combined::contains)) {
        normalized = normalized.coerceAtMost(3)
    } else {
        normalized = normalized.coerceAtMost(2)
    }
    return normalized
}

/**
 * Returns null when a blocked hint appears. Otherwise the first matching hint group decides the
 * type, and the order matters because dislikes is checked before likes. Failing all groups, the
 * raw type is kept only if it is in the known set; any other value gives null.
 */
fun normalizeUserPreferenceType(preferenceType: String, summary: String): String? {
    val raw = preferenceType.trim()
    val combined = "$raw ${summary.trim()}"
    val blockedHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    // Only the blocked-hint check ignores case; the type checks below are case-sensitive.
    if (blockedHints.any { combined.contains(it, ignoreCase = true) }) return null
    return when {
        combined.containsAny("", "", "", "", "") ->
            "dislikes"
        combined.containsAny("", "", "", "", "") ->
            "likes"
        combined.containsAny("", "", "", "") ->
            "boundary"
        combined.containsAny("", "", "") ->
            "pacing"
        combined.containsAny("", "", "", "") ->
            "style"
        combined.containsAny("", "", "", "", "", "", "") ->
            "detail_focus"
        raw in setOf("likes", "dislikes", "boundary", "pacing", "style", "detail_focus", "preference", "") ->
            raw
        else -> null
    }
}

/**
 * A preference is kept only if confidence is at least 0.82, the summary is 6 to 120 chars and the
 * evidence is 4 to 180 chars. Its summary must not contain a one-time hint, and a durable hint
 * must appear in the summary or the evidence.
 */
private fun isHighValuePreferenceCandidate(
    preferenceType: String,
    summary: String,
    evidence: String,
    confidence: Float,
): Boolean {
    if (confidence < 0.82f) return false
    if (summary.length !in 6..120) return false
    if (evidence.length !in 4..180) return false
    val normalizedSummary = normalizeFactText(summary)
    val oneTimeHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    if (oneTimeHints.any(normalizedSummary::contains)) return false
    val durableHints = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    return durableHints.any { hint -> normalizedSummary.contains(hint) || evidence.contains(hint) }
}

private fun String.containsAny(vararg needles: String): Boolean {
    return needles.any { needle -> contains(needle) }
}

/**
 * Events with the same trimmed, lowercased title and summary share a key, so "Duel" with " Won "
 * gives "duel|won".
 */
private fun eventDedupeKey(title: String, summary: String): String {
    return "${title.trim().lowercase()}|${summary.trim().lowercase()}"
}

/**
 * Lowercases the text, replaces by pattern and splits it, then keeps distinct tokens of at least
 * two chars.
 */
internal fun tokenize(text: String): Set<String> {
    return text.lowercase()
        .replace(Regex(""), " ")
        .split(Regex(""))
        .filter { it.length >= 2 }
        .toSet()
}

/**
 * Jaccard score: shared tokens divided by all distinct tokens. For {ab, cd} and {cd, ef} that is
 * 1/3. Either set being empty gives 0.
 */
internal fun overlapScore(a: Set<String>, b: Set<String>): Double {
    if (a.isEmpty() || b.isEmpty()) return 0.0
    val inter = a.intersect(b).size.toDouble()
    val union = a.union(b).size.toDouble()
    return inter / union
}

private fun cosineSimilarity(a: List<Float>, b: List<Float>): Double {
    if (a.isEmpty() || b.isEmpty() || a.size != b.size) return 0.0
    var dot = 0.0
    var magA = 0.0
    var magB = 0.0
    for (i in a.indices) {
        dot += a[i] * b[i]
        magA += a[i] * a[i]
        magB += b[i] * b[i]
    }
    if (magA == 0.0 || magB == 0.0) return 0.0
    return dot / (sqrt(magA) * sqrt(magB))
}

private fun decodeEmbedding(json: String): List<Float> {
    return runCatching { jsonInstant.decodeFromString<List<Float>>(json) }.getOrDefault(emptyList())
}

private fun encodeEmbeddingBlob(values: List<Float>): ByteArray {
    val buffer = ByteBuffer.allocate(values.size * Float.SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
    values.forEach { buffer.putFloat(it) }
    return buffer.array()
}

/** The current chat model and the provider setting that offers it; null when either is missing. */
internal fun SettingsStore.resolveChatModel(): Pair<Model, ProviderSetting>? {
    val settings = settingsFlow.value
    val model = settings.getCurrentChatModel() ?: return null
    val setting = model.findProvider(settings.providers) ?: return null
    return model to setting
}

/** The newest current chapter intent whose branch fits [branchPath]. */
internal suspend fun ChapterIntentRepository.latestCurrentFor(conversationId: String, branchPath: List<String>): ChapterIntentEntity? =
    listByConversationId(conversationId)
        .filter { it.isCurrent && isBranchCompatible(it.branchPath, branchPath) }
        .maxByOrNull { it.updatedAt }

/**
 * Cuts from the first '{' to the last '}', so a reply like `Sure: {"a":1} done` becomes `{"a":1}`.
 * Without a valid pair the text is returned unchanged, and decoding it then fails.
 */
internal fun extractJsonObject(text: String): String {
    val start = text.indexOf('{')
    val end = text.lastIndexOf('}')
    if (start == -1 || end == -1 || end <= start) return text
    return text.substring(start, end + 1)
}

private fun SupportSQLiteDatabase.vectorScalarQuery(sql: String): String? {
    return query(sql).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
}

/**
 * Keeps a conversation's story memory in step with its messages: scans them chunk by chunk into
 * scene, relationship, event and chapter-intent rows, resets chosen parts, and dates the events on
 * the story timeline. Which chunks are done is kept per conversation and branch, so a canceled or
 * broken scan resumes after its finished prefix.
 */
class StoryMemoryUpdateHandler(
    private val sceneStateRepository: SceneStateRepository,
    private val relationshipFactRepository: RelationshipFactRepository,
    private val storyEventRepository: StoryEventRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
    private val bookStateResolver: BookStateResolver,
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    // storyMemoryScanProgressKey -> ids of the chunks finished in order.
    private val scanProgress = ConcurrentHashMap<String, Set<String>>()

    /**
     * Returns Failed with no chat model and Skipped with no chunks. It returns Timeout when any
     * call times out, and Failed when every chunk tried in this run failed; otherwise it returns
     * Updated with the resolved book state. If every chunk is already done, the loop does not run
     * and the result is Updated.
     */
    suspend fun scanStoryMemory(
        conversation: Conversation,
        onProgress: (StoryMemoryScanProgressSnapshot) -> Unit,
    ): StoryMemoryUpdateOutcome {
        val (model, setting) = settingsStore.resolveChatModel() ?: return StoryMemoryUpdateOutcome.Failed
        val provider = providerManager.getProviderByType(setting)
        val branchPath = currentBranchPath(conversation)
        val progressKey = storyMemoryScanProgressKey(conversation.id, branchPath)
        val chunks = buildStoryMemoryScanChunks(buildStoryMemorySourceMessages(conversation))
        if (chunks.isEmpty()) return StoryMemoryUpdateOutcome.Skipped

        // Progress that is not a prefix of today's chunks (messages edited or removed) starts over.
        val stored = scanProgress[progressKey].orEmpty()
        // Resuming starts right after the stored prefix. With five chunks and {A, B} stored, the
        // loop begins at index 2.
        val completedIds = if (isChronologicalProgressPrefix(chunks, stored)) stored.toMutableSet() else mutableSetOf()
        val resumeFrom = completedIds.size
        val totalMessages = messagesCount(chunks)
        var failedChunks = 0
        var prefixIntact = true

        // Completed messages are summed over the first `processed` chunks. The snapshot is
        // resumable once any chunk id is recorded.
        fun report(processed: Int) {
            onProgress(
                StoryMemoryScanProgressSnapshot(
                    completedChunks = processed,
                    totalChunks = chunks.size,
                    completedMessages = messagesCount(chunks.take(processed)),
                    totalMessages = totalMessages,
                    isResumable = completedIds.isNotEmpty(),
                    failedChunks = failedChunks,
                )
            )
        }

        for (index in resumeFrom until chunks.size) {
            val chunk = chunks[index]
            // Reported before each call, with the count of chunks finished ahead of this one.
            report(index)
            // withTimeoutOrNull returns null only on timeout. The box keeps that case apart from a
            // call that returns no chunk.
            val reply = withTimeoutOrNull(STORY_MEMORY_TIMEOUT_MS) {
                ReplyBox(requestStoryMemoryScanReply(provider, setting, buildStoryMemoryScanPrompt(conversation, chunk), model))
            }
            // A cancel during the call must not write that chunk.
            currentCoroutineContext().ensureActive()
            // A timeout ends the whole scan, but the progress already stored stays, so the next
            // scan resumes from it.
            if (reply == null) return StoryMemoryUpdateOutcome.Timeout
            // The reply text is narrowed to its outer braces before it is decoded. A decode
            // failure is logged and handled like a missing draft.
            val draft = reply.chunk?.rawTraceDelta()?.let { text ->
                runCatching { jsonInstant.decodeFromString<StoryMemoryDraft>(extractJsonObject(text)) }
                    .onFailure { Log.w(STORY_MEMORY_TAG, "chunk ${chunk.id} reply is not a story memory draft", it) }
                    .getOrNull()
            }
            if (draft == null) {
                // The chunk counts as failed; later chunks still run but no longer extend the resumable prefix.
                failedChunks++
                prefixIntact = false
                continue
            }
            // The chunk is merged against the branch as it stood at the chunk's last message, so
            // its rows carry that shorter path.
            mergeDraft(conversation, branchPathUpTo(branchPath, chunk.lastMessageId), chunk, draft)
            // After a failure, later chunks are still merged but not recorded. The next scan
            // therefore restarts at the failed chunk and sends the later chunks again.
            if (prefixIntact) {
                completedIds += chunk.id
                scanProgress[progressKey] = completedIds.toSet()
            }
        }
        report(chunks.size)
        // Example: with resumeFrom 2 and five chunks, three failures give Failed, while any
        // success among the three gives Updated.
        if (failedChunks > 0 && failedChunks == chunks.size - resumeFrom) return StoryMemoryUpdateOutcome.Failed
        return StoryMemoryUpdateOutcome.Updated(bookStateResolver.resolve(conversation))
    }

    /** Deletes the conversation's memory of the chosen scopes and forgets its scan progress. */
    suspend fun resetStoryMemory(conversation: Conversation, scopes: Set<StoryMemoryResetScope>) {
        val conversationId = conversation.id.toString()
        // Each chosen scope deletes every row of that kind for the conversation, on all branches.
        scopes.forEach { scope ->
            when (scope) {
                StoryMemoryResetScope.RELATIONSHIPS -> relationshipFactRepository.deleteByConversationId(conversationId)
                StoryMemoryResetScope.EVENTS -> storyEventRepository.deleteByConversationId(conversationId)
                StoryMemoryResetScope.SCENES -> sceneStateRepository.deleteByConversationId(conversationId)
                StoryMemoryResetScope.CHAPTER_INTENTS -> chapterIntentRepository.deleteByConversationId(conversationId)
                StoryMemoryResetScope.USER_PROFILES -> userPreferenceMemoryRepository.deleteByConversationId(conversationId)
            }
        }
        // Progress is dropped for every branch of the conversation, even when only one scope is
        // reset, so the next scan starts from the first chunk.
        scanProgress.keys.removeIf { it.startsWith("${conversation.id}:") }
    }

    /**
     * Dates the conversation's events chunk by chunk and hands the last chunk's story time and place
     * to [onStoryClock]. With [onlyUntimed], events that already have a story time are not sent.
     */
    suspend fun maintainStoryTimeline(
        conversation: Conversation,
        onlyUntimed: Boolean,
        onStoryClock: suspend (storyTime: String, location: String) -> Unit,
    ): StoryMemoryUpdateOutcome {
        val (model, setting) = settingsStore.resolveChatModel() ?: return StoryMemoryUpdateOutcome.Failed
        val provider = providerManager.getProviderByType(setting)
        val branchPath = currentBranchPath(conversation)
        // Maps each current message id to its position; this map is handed to the sort comparator
        // below.
        val messageOrder = conversation.currentMessages.withIndex().associate { (index, message) -> message.id.toString() to index }
        // Only events on a compatible branch are kept, and with onlyUntimed only those without a
        // story time.
        val events = storyEventRepository.listByConversationId(conversation.id.toString())
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .filter { !onlyUntimed || it.storyStartTime.isBlank() }
            .sortedWith(ThenByCreatedAtComparator(MessageOrderComparator(messageOrder)))
        if (events.isEmpty()) return StoryMemoryUpdateOutcome.Skipped
        val sourceMessages = buildStoryMemorySourceMessages(conversation)
        // The first group continues from the conversation's current story time, or from its epoch
        // when that is blank.
        var previousEndTime = conversation.currentStoryTime.ifBlank { conversation.storyEpoch }
        var lastResult: TimelineMaintenanceResult? = null
        var timedOut = false

        // Each group's prompt carries the end time of the last group that succeeded, so inferred
        // times run on from group to group.
        events.chunked(TIMELINE_MAINTENANCE_EVENTS_PER_CHUNK).forEach { group ->
            val chunk = group.toTimelineMaintenanceScanChunk(sourceMessages)
            val prompt = buildTimelineMaintenancePrompt(
                conversation = conversation,
                previousEndTime = previousEndTime,
                inputEvents = group.map { it.toTimelineMaintenanceInputEvent() },
                chunk = chunk,
            )
            val reply = withTimeoutOrNull(TIMELINE_MAINTENANCE_TIMEOUT_MS) {
                ReplyBox(requestTimelineMaintenanceReply(provider, setting, prompt, model, chunk))
            }
            currentCoroutineContext().ensureActive()
            // A timeout only skips this group. The flag matters later only if no group produced a
            // result.
            if (reply == null) timedOut = true
            // An empty or undecodable reply skips the group and leaves previousEndTime unchanged.
            val result = reply?.chunk?.rawTraceDelta()?.let { text ->
                runCatching { jsonInstant.decodeFromString<TimelineMaintenanceResult>(extractJsonObject(text)) }
                    .onFailure { Log.w(STORY_MEMORY_TAG, "timeline chunk ${chunk.id} reply is not JSON", it) }
                    .getOrNull()
            } ?: return@forEach
            // Each hint is matched first by event id, then by title key, and only within this
            // group. A hint that matches neither is ignored.
            result.events.forEach { hint ->
                val event = group.firstOrNull { it.id == hint.eventId }
                    ?: group.firstOrNull { storyEventTimeHintKey(it.title) == storyEventTimeHintKey(hint.title) }
                    ?: return@forEach
                // A blank hint keeps the event's own time or place.
                storyEventRepository.updateStoryTimeAndLocation(
                    event.id,
                    normalizeStoryTimeText(hint.storyStartTime).ifBlank { event.storyStartTime },
                    hint.locationLabel.trim().ifBlank { event.locationLabel },
                )
            }
            // A blank end time keeps the previous one for the next group.
            previousEndTime = normalizeStoryTimeText(result.chunkEndTime).ifBlank { previousEndTime }
            lastResult = result
        }
        // With no successful group, the result is Timeout if any group timed out and Failed
        // otherwise. A single successful group is enough for Updated.
        val last = lastResult ?: return if (timedOut) StoryMemoryUpdateOutcome.Timeout else StoryMemoryUpdateOutcome.Failed
        // The clock receives the last successful group's end time, or its start time when the end
        // is blank, along with its current location.
        onStoryClock(
            normalizeStoryTimeText(last.chunkEndTime.ifBlank { last.chunkStartTime }),
            last.currentLocation.trim(),
        )
        return StoryMemoryUpdateOutcome.Updated(bookStateResolver.resolve(conversation))
    }

    /**
     * Writes one chunk's draft in a fixed order: scene, relationship facts, events, preferences,
     * then chapter intent. All rows written here share the same timestamp and are tied to this
     * branch path and the chunk's last message.
     */
    private suspend fun mergeDraft(
        conversation: Conversation,
        branchPath: List<String>,
        chunk: StoryMemoryScanChunk,
        draft: StoryMemoryDraft,
    ) {
        val conversationId = conversation.id.toString()
        val branchPathJson = jsonInstant.encodeToString(branchPath)
        val now = System.currentTimeMillis()

        draft.sceneState?.let { scene ->
            val existingStates = sceneStateRepository.listByConversationId(conversationId)
            // A matching scene keeps its row id. Otherwise the id comes from the location, or from
            // the branch when the location is blank.
            val existing = findSceneStateForMerge(existingStates, branchPath, scene.locationLabel)
            val incoming = SceneStateEntity(
                id = existing?.id ?: sceneStateStorageId(conversationId, branchPath, scene.locationLabel),
                conversationId = conversationId,
                branchPath = branchPathJson,
                sourceMessageId = chunk.lastMessageId,
                timeLabel = scene.timeLabel.trim(),
                locationLabel = scene.locationLabel.trim(),
                situationSummary = scene.situationSummary.trim(),
                presentCharacterNames = jsonInstant.encodeToString(scene.presentCharacterNames.map { it.trim() }.filter { it.isNotBlank() }),
                physicalStateSummary = scene.physicalStateSummary.trim(),
                updatedAt = now,
            )
            // The row is written only when it is new or its content changed, so an unchanged scene
            // keeps its old updatedAt.
            if (existing == null || !sameSceneStatePayload(existing, incoming)) {
                sceneStateRepository.upsert(incoming)
            }
            // Duplicate rows for the same location are removed even when the upsert was skipped.
            sceneStateRepository.deleteByIds(
                sceneStateDuplicateIdsForLocation(existingStates, branchPath, scene.locationLabel, keepId = incoming.id)
            )
        }

        // Facts with a blank subject or target are dropped. Each kept fact gets a fresh random id
        // before it is merged.
        val incomingFacts = draft.relationshipFacts
            .filter { it.subjectName.isNotBlank() && it.targetName.isNotBlank() }
            .map { fact ->
                RelationshipFactEntity(
                    id = Uuid.random().toString(),
                    conversationId = conversationId,
                    branchPath = branchPathJson,
                    subjectName = fact.subjectName.trim(),
                    targetName = fact.targetName.trim(),
                    relationType = fact.relationType.trim(),
                    summary = fact.summary.trim(),
                    confidence = fact.confidence,
                    sourceMessageId = chunk.lastMessageId,
                    validFrom = now,
                    updatedAt = now,
                )
            }
        if (incomingFacts.isNotEmpty()) {
            // Only current facts on compatible branches take part, so facts of other branches are
            // neither marked stale nor compared.
            val currentFacts = relationshipFactRepository.listCurrentByConversationId(conversationId)
                .filter { isBranchCompatible(it.branchPath, branchPath) }
            val plan = planRelationshipFactMerge(currentFacts, incomingFacts, now)
            relationshipFactRepository.applyMergePlan(plan.staleIds, plan.upserts, now)
        }

        // Known keys come from every stored event of the conversation, on any branch.
        val knownEventKeys = storyEventRepository.listByConversationId(conversationId)
            .map { eventDedupeKey(it.title, it.summary) }
            .toMutableSet()
        val newEvents = draft.storyEvents
            .filter { it.title.isNotBlank() || it.summary.isNotBlank() }
            .filter { knownEventKeys.add(eventDedupeKey(it.title, it.summary)) }
            .map { event ->
                StoryEventEntity(
                    id = Uuid.random().toString(),
                    conversationId = conversationId,
                    branchPath = branchPathJson,
                    messageNodeId = chunk.lastMessageId,
                    sourceMessageId = chunk.lastMessageId,
                    title = event.title.trim(),
                    summary = event.summary.trim(),
                    charactersInvolved = jsonInstant.encodeToString(event.charactersInvolved.map { it.trim() }.filter { it.isNotBlank() }),
                    locationLabel = event.locationLabel.trim(),
                    importance = normalizeStoryEventImportance(event.importance, event.title, event.summary, event.eventType),
                    eventType = event.eventType.trim().take(12),
                    createdAt = now,
                )
            }
        if (newEvents.isNotEmpty()) storyEventRepository.upsertAll(newEvents)

        val preferences = draft.userPreferences.mapNotNull { preference ->
            val summary = preference.summary.trim()
            val evidence = preference.evidence.trim()
            // An unknown or blocked type drops the preference. The survivors are stored with
            // status "candidate".
            val type = normalizeUserPreferenceType(preference.preferenceType, summary) ?: return@mapNotNull null
            if (!isHighValuePreferenceCandidate(type, summary, evidence, preference.confidence)) return@mapNotNull null
            UserPreferenceMemoryEntity(
                id = Uuid.random().toString(),
                conversationId = conversationId,
                branchPath = branchPathJson,
                preferenceType = type,
                summary = summary,
                evidence = evidence,
                confidence = preference.confidence,
                status = "candidate",
                sourceMessageId = chunk.lastMessageId,
                createdAt = now,
            )
        }
        if (preferences.isNotEmpty()) userPreferenceMemoryRepository.upsertAll(preferences)

        draft.chapterIntent?.let { intent ->
            val existing = chapterIntentRepository.latestCurrentFor(conversationId, branchPath)
            val merged = ChapterIntentEntity(
                id = existing?.id ?: Uuid.random().toString(),
                conversationId = conversationId,
                branchPath = branchPathJson,
                shortGoal = preserveUserOwnedChapterGoal(existing?.shortGoal, intent.shortGoal),
                requiredBeats = jsonInstant.encodeToString(mergeChapterIntentItems(existing?.requiredBeats, intent.requiredBeats, 8)),
                blockedDecisions = jsonInstant.encodeToString(mergeChapterIntentItems(existing?.blockedDecisions, intent.blockedDecisions, 8)),
                pacingState = mergeChapterPacingState(existing?.pacingState, intent.pacingState),
                openQuestions = jsonInstant.encodeToString(mergeChapterIntentItems(existing?.openQuestions, intent.openQuestions, 8)),
                confidence = intent.confidence,
                updatedAt = now,
            )
            // Written only when new or changed, which leaves an unchanged intent's updatedAt as it
            // was.
            if (existing == null || !sameChapterIntentPayload(existing, merged)) {
                chapterIntentRepository.upsertCurrent(merged)
            }
        }
    }

    /**
     * Asks the model for a single JSON object with no explanation or code block, following the
     * template's keys, which are the ones the reply is decoded from. The prompt also lists the
     * known character names, with a placeholder when there are none, and appends the chunk text
     * after it.
     */
    private fun buildStoryMemoryScanPrompt(conversation: Conversation, chunk: StoryMemoryScanChunk): String {
        return """
        你是故事记忆整理器。阅读下面的对话片段，提取其中的故事记忆，只输出一个 JSON 对象，不要解释，不要代码块：
        {"chapterIntent":{"shortGoal":"","requiredBeats":[],"blockedDecisions":[],"pacingState":"","openQuestions":[],"confidence":0.5},
        "sceneState":{"timeLabel":"","locationLabel":"","situationSummary":"","presentCharacterNames":[],"physicalStateSummary":""},
        "relationshipFacts":[{"subjectName":"","targetName":"","relationType":"","summary":"","confidence":0.5}],
        "storyEvents":[{"title":"","summary":"","charactersInvolved":[],"locationLabel":"","importance":1,"eventType":""}],
        "userPreferences":[{"preferenceType":"","summary":"","evidence":"","confidence":0.5}]}
        没有的内容留空。已有角色：${conversation.characterCards.joinToString("、") { it.name }.ifBlank { "无" }}

        对话片段：
        """.trimIndent() + "\n" + chunk.text
    }

    /**
     * Lists each event with its id so the model can return it as eventId. It gives the story epoch
     * and the previous end time, with placeholders when blank, and then the events' source text.
     */
    private fun buildTimelineMaintenancePrompt(
        conversation: Conversation,
        previousEndTime: String,
        inputEvents: List<TimelineMaintenanceInputEvent>,
        chunk: StoryMemoryScanChunk,
    ): String {
        val eventList = inputEvents.joinToString("\n") { event ->
            "- id=${event.id}；标题：${event.title}；摘要：${event.summary}；地点：${event.locationLabel.ifBlank { "未知" }}"
        }
        return """
        你是故事时间线整理器。按事件顺序推断每个事件的故事内时间与地点，只输出一个 JSON 对象，不要解释：
        {"chunkStartTime":"","chunkEndTime":"","currentLocation":"","events":[{"eventId":"","title":"","storyStartTime":"","locationLabel":"","confidence":0.5,"reasoning":""}],"notes":""}
        故事纪元：${conversation.storyEpoch.ifBlank { "未设定" }}
        上一段结束时间：${previousEndTime.ifBlank { "未知" }}
        """.trimIndent() + "\n事件：\n" + eventList + "\n\n事件原文：\n" + chunk.text
    }
}

/** A model reply, or null when the call failed; a missing box means the call timed out. */
private class ReplyBox(val chunk: MessageChunk?)

// Cuts the source messages into chunks within the file's message and character limits.
private fun buildStoryMemoryScanChunks(sourceMessages: List<Pair<String, String>>): List<StoryMemoryScanChunk> {
    val chunks = mutableListOf<StoryMemoryScanChunk>()
    var current = mutableListOf<Pair<String, String>>()
    var chars = 0
    sourceMessages.forEach { message ->
        if (current.isNotEmpty() && (current.size >= STORY_MEMORY_SCAN_MESSAGES || chars + message.second.length > STORY_MEMORY_SCAN_CHARS)) {
            chunks += current.toStoryMemoryScanChunk()
            current = mutableListOf()
            chars = 0
        }
        current += message
        chars += message.second.length
    }
    if (current.isNotEmpty()) chunks += current.toStoryMemoryScanChunk()
    return chunks
}

// The branch as it stood at the chunk's last message; archived messages keep the whole branch.
private fun branchPathUpTo(branchPath: List<String>, messageId: String?): List<String> {
    // Archived ids are absent from the branch path, so indexOf gives -1 and the whole path is
    // kept. With path [a,b,c] and id b, the result is [a,b].
    val index = messageId?.let(branchPath::indexOf) ?: -1
    return if (index >= 0) branchPath.take(index + 1) else branchPath
}
