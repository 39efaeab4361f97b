package me.quanebex.rikkahub.service

import androidx.sqlite.db.SupportSQLiteDatabase
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.StoryEventDraft
import me.quanebex.rikkahub.data.model.isStoryMemoryCompressedSummary
import me.quanebex.rikkahub.utils.jsonInstant

private fun List<StoryEventEntity>.toTimelineMaintenanceScanChunk(
    sourceMessages: List<Pair<String, String>>,
): StoryMemoryScanChunk {
    val sourceTextById = sourceMessages.toMap()
    return StoryMemoryScanChunk(
        id = "timeline:${firstOrNull()?.id.orEmpty()}:${lastOrNull()?.id.orEmpty()}:$size",
        lastMessageId = lastOrNull()?.sourceMessageId ?: lastOrNull()?.messageNodeId,
        messageCount = size,
        text = joinToString("\n\n") { event ->
            val sourceText = sourceTextById[event.sourceMessageId]
                ?: sourceTextById[event.messageNodeId]
                ?: ""
            buildString {
                appendLine("EVENT:")
                appendLine("title: ${event.title}")
                appendLine("summary: ${event.summary}")
                appendLine("currentStoryTime: ${event.storyStartTime.orEmpty().ifBlank { "(unmarked)" }}")
                appendLine("currentLocation: ${event.locationLabel.orEmpty().ifBlank { "(unknown)" }}")
                if (sourceText.isNotBlank()) {
                    appendLine("source:")
                    appendLine(sourceText.take(1400))
                }
            }.trim()
        }
    )
}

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
private const val STORY_MEMORY_SCAN_CHARS = 10_000
private const val STORY_MEMORY_SCAN_MESSAGES = 14
private const val STORY_MEMORY_CHARS = 8_000
private const val STORY_MEMORY_MESSAGES = 8
private const val STORY_MEMORY_TIMEOUT_MS = 30_000L
private const val TIMELINE_MAINTENANCE_EVENTS_PER_CHUNK = 10
private const val TIMELINE_MAINTENANCE_TIMEOUT_MS = 45_000L
private const val USER_PREFERENCE_RETRIEVAL_LIMIT = 8

private const val STORY_MEMORY_TAG = "StoryMemoryUpdate"

private fun List<Pair<String, String>>.toStoryMemoryScanChunk(): StoryMemoryScanChunk {
    val messageIds = map { it.first }
    return StoryMemoryScanChunk(
        id = "${messageIds.firstOrNull().orEmpty()}:${messageIds.lastOrNull().orEmpty()}:${messageIds.size}",
        lastMessageId = messageIds.lastOrNull(),
        messageCount = size,
        text = joinToString("\n\n") { message -> message.second },
    )
}

private fun messagesCount(chunks: List<StoryMemoryScanChunk>): Int {
    return chunks.sumOf { it.messageCount }
}

fun storyMemoryScanProgressKey(
    conversationId: kotlin.uuid.Uuid,
    branchPath: List<String>,
): String {
    return "$conversationId:${stableBranchKey(branchPath)}"
}

private fun storyEventTimeHintKey(title: String): String {
    return title.trim().lowercase().replace(Regex(""), "")
}

private fun buildStoryMemorySourceMessages(conversation: Conversation): List<Pair<String, String>> {
    val liveSourceMessages = conversation.currentMessages
        .filter { it.role != MessageRole.SYSTEM }
        .filterNot { it.isStoryMemoryCompressedSummary() }
        .mapNotNull { it.toStoryMemorySourceEntry() }
        .map { it.id to it.text }
    val archivedSourceMessages = conversation.storyMemoryArchive
        .mapNotNull { it.normalizedStoryMemoryEntry() }
    return (archivedSourceMessages + liveSourceMessages).distinctBy { it.first }
}

private fun UIMessage.toStoryMemorySourceEntry(): me.quanebex.rikkahub.data.model.StoryMemoryArchivedMessage? {
    val text = toText().trim()
    if (text.isBlank()) return null
    return me.quanebex.rikkahub.data.model.StoryMemoryArchivedMessage(
        id = id.toString(),
        role = role,
        text = "[${role.name}]: $text",
    )
}

private fun me.quanebex.rikkahub.data.model.StoryMemoryArchivedMessage.normalizedStoryMemoryEntry(): Pair<String, String>? {
    val normalizedText = text.trim()
    if (id.isBlank() || normalizedText.isBlank()) return null
    return id to normalizedText
}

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

// A stored branch path is compatible when it is a prefix of the current path.
fun isBranchCompatible(
    candidateBranchPathJson: String,
    currentBranchPath: List<String>,
): Boolean {
    val candidate = runCatching {
        jsonInstant.decodeFromString<List<String>>(candidateBranchPathJson)
    }.getOrDefault(emptyList())
    if (candidate.isEmpty()) return true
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

    currentByKey.values.forEach { group ->
        val latest = group.maxByOrNull { it.updatedAt } ?: return@forEach
        group.filter { it.id != latest.id }.forEach { fact ->
            staleIds += fact.id
        }
    }

    incomingFacts.forEach { fact ->
        val key = relationshipFactCurrentKey(fact.subjectName, fact.targetName, fact.relationType)
        val currentGroup = currentByKey[key].orEmpty()
        val latest = latestByKey[key]
        val merged = when {
            latest == null -> fact.copy(createdAt = timestamp, updatedAt = timestamp)
            sameRelationshipFactPayload(latest, fact) -> null
            else -> {
                staleIds += currentGroup.map { it.id }
                fact.copy(createdAt = timestamp, updatedAt = timestamp)
            }
        }
        if (merged != null) {
            upserts += merged
        }
    }

    return RelationshipFactMergePlan(
        staleIds = staleIds.distinct(),
        upserts = upserts,
    )
}

fun relationshipPairKey(subjectName: String, targetName: String): String {
    return "${subjectName.trim().lowercase()}->${targetName.trim().lowercase()}"
}

fun relationshipFactCurrentKey(
    subjectName: String,
    targetName: String,
    relationType: String,
): String {
    return "${relationshipPairKey(subjectName, targetName)}#${relationType.trim().lowercase().ifBlank { "" }}"
}

fun preserveUserOwnedChapterGoal(existingShortGoal: String?, incomingShortGoal: String): String {
    return existingShortGoal?.trim().orEmpty().ifBlank { "" }
}

fun mergeChapterIntentItems(existingPayload: String?, incoming: List<String>, maxCount: Int): List<String> {
    val existing = existingPayload?.let(::decodeJsonStringList).orEmpty()
    return (existing + incoming.map { it.trim() }.filter { it.isNotBlank() })
        .distinctBy { normalizeFactText(it) }
        .take(maxCount)
}

fun mergeChapterPacingState(existingPacingState: String?, incomingPacingState: String): String {
    val existing = existingPacingState?.trim().orEmpty()
    val incoming = incomingPacingState.trim()
    return (if (incoming.isNotBlank()) incoming else existing).take(120)
}

private fun sameRelationshipFactPayload(
    current: RelationshipFactEntity,
    incoming: RelationshipFactEntity,
): Boolean {
    return current.subjectName.trim().equals(incoming.subjectName.trim(), ignoreCase = true) &&
        current.targetName.trim().equals(incoming.targetName.trim(), ignoreCase = true) &&
        current.relationType.trim() == incoming.relationType.trim()
}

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
    if (normalizedLocation.isBlank()) {
        return existingStates.firstOrNull { state ->
            jsonInstant.encodeToString(branchPath) == state.branchPath
        }
    }
    return existingStates
        .filter { state ->
            isBranchCompatible(state.branchPath, branchPath) &&
                normalizeSceneLocationKey(state.locationLabel) == normalizedLocation
        }
        .maxByOrNull { it.updatedAt }
}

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

fun normalizeSceneLocationKey(locationLabel: String): String {
    return locationLabel
        .trim()
        .lowercase()
        .replace(Regex(""), "")
        .replace(Regex(""), "")
}

private fun decodeJsonStringSet(payload: String): Set<String> {
    val list = decodeJsonStringList(payload)
    return list.toSet()
}

private fun decodeJsonStringList(payload: String): List<String> {
    return runCatching { jsonInstant.decodeFromString<List<String>>(payload) }
        .getOrDefault(emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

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

fun normalizeRelationshipFactSummary(targetName: String, summary: String): String {
    val normalized = summary
        .replace(Regex(""), " ")
        .trim(*charArrayOf())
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

private fun eventDedupeKey(title: String, summary: String): String {
    return "${title.trim().lowercase()}|${summary.trim().lowercase()}"
}

private fun tokenize(text: String): Set<String> {
    return text.lowercase()
        .replace(Regex(""), " ")
        .split(Regex(""))
        .filter { it.length >= 2 }
        .toSet()
}

private fun overlapScore(a: Set<String>, b: Set<String>): Double {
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

private fun extractJsonObject(text: String): String {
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
