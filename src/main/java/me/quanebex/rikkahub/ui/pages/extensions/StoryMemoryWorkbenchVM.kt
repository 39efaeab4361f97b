/*
 * Builds the state of a story memory workbench screen and forwards the screen's actions to
 * ChatService and the story memory repositories. At startup, the view model combines the
 * conversation list and the current and pending story memory flows. StoryMemoryStateBuilder turns
 * each combined set into a result, and StoryMemoryStateCollector consumes it; both receive this
 * view model. Action methods first turn the conversation id string into a Uuid and silently do
 * nothing when that fails. Most writes are launched in viewModelScope, so they return before the
 * change lands. The internal toUiModel extensions map entities to UI items, with a fallback title,
 * JSON lists parsed leniently, percentage labels and a position in the message history.
 */
package me.quanebex.rikkahub.ui.pages.extensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import me.quanebex.rikkahub.data.db.dao.ConversationDAO
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.CharacterCardRefreshScope
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.BookChapterRepository
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.service.CharacterCardUpdateStatus
import me.quanebex.rikkahub.service.ChatService
import me.quanebex.rikkahub.service.StoryMemoryResetScope
import me.quanebex.rikkahub.service.StoryMemoryUpdateStatus
import me.quanebex.rikkahub.service.normalizeStoryTimeText
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * The launched jobs and the combine collection all live in viewModelScope, so they are cancelled
 * together when this ViewModel is cleared.
 */
class StoryMemoryWorkbenchVM(
    private val conversationDAO: ConversationDAO,
    private val chatService: ChatService,
    private val sceneStateRepository: SceneStateRepository,
    private val relationshipFactRepository: RelationshipFactRepository,
    private val storyEventRepository: StoryEventRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val bookChapterRepository: BookChapterRepository,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
) : ViewModel() {
    /**
     * This single decoder is shared by parseStringList, buildMessageOrderMap and
     * historyOrderForBranch.
     */
    internal val json = jsonInstant
    /**
     * The pattern has month, day, hour and minute but no year, so labels from different years can
     * look the same.
     */
    private val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")

    /**
     * Starts as a default StoryMemoryWorkbenchState. It is internal and mutable, while state below
     * gives the UI a read-only view of the same flow.
     */
    internal val _state = MutableStateFlow(StoryMemoryWorkbenchState())
    val state: StateFlow<StoryMemoryWorkbenchState> = _state.asStateFlow()

    init {
        // This collection runs for as long as the view model lives, because collect only returns
        // when every source flow completes.
        viewModelScope.launch {
            // The typed combine overloads stop at five flows, so the ten sources are grouped
            // into pairs and a triple first. Nothing is emitted until every source has
            // emitted once. After that, any change in any source rebuilds the whole state.
            combine(
                combine(
                    conversationDAO.getAll(),
                    sceneStateRepository.listAllFlow(),
                ) { conversations, scenes ->
                    Pair(conversations, scenes)
                },
                combine(
                    relationshipFactRepository.listCurrentAllFlow(),
                    storyEventRepository.listAllFlow(),
                ) { relationships, events ->
                    Pair(relationships, events)
                },
                combine(
                    chapterIntentRepository.listAllFlow(),
                    userPreferenceMemoryRepository.listVisibleAllFlow(),
                ) { intents, preferences ->
                    Pair(intents, preferences)
                },
                bookChapterRepository.listAllFlow(),
                combine(
                    relationshipFactRepository.listPendingAllFlow(),
                    storyEventRepository.listPendingAllFlow(),
                    sceneStateRepository.listPendingAllFlow(),
                ) { pendingRelationships, pendingEvents, pendingScenes ->
                    PendingStoryMemoryEntities(pendingRelationships, pendingEvents, pendingScenes)
                },
                StoryMemoryStateBuilder(this@StoryMemoryWorkbenchVM)::invoke,
            ).collect(StoryMemoryStateCollector(this@StoryMemoryWorkbenchVM))
        }
    }

    /**
     * A null or blank id returns before parsing, so nothing is sent to ChatService.
     */
    fun scanCurrentConversation(conversationId: String?) {
        if (conversationId.isNullOrBlank()) return
        // Uuid.parse throws on a malformed id. runCatching turns that into null, so a bad id is
        // ignored with no error shown.
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        chatService.scanStoryMemory(uuid)
    }

    /**
     * onlyUntimed is passed through unchanged and defaults to false.
     */
    fun maintainCurrentConversationTimeline(
        conversationId: String?,
        onlyUntimed: Boolean = false,
    ) {
        if (conversationId.isNullOrBlank()) return
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        chatService.maintainStoryTimeline(
            conversationId = uuid,
            onlyUntimed = onlyUntimed,
        )
    }

    /**
     * When no scopes are given, StoryMemoryResetScope.defaultScopes decides what is reset before
     * the rescan.
     */
    fun resetAndScanCurrentConversation(
        conversationId: String?,
        scopes: Set<StoryMemoryResetScope> = StoryMemoryResetScope.defaultScopes,
    ) {
        if (conversationId.isNullOrBlank()) return
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        chatService.resetAndScanStoryMemory(uuid, scopes)
    }

    fun cancelCurrentConversationScan(conversationId: String?) {
        if (conversationId.isNullOrBlank()) return
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        chatService.cancelStoryMemoryScan(uuid)
    }

    /**
     * There is no blank check here: orEmpty turns null into an empty string, which fails to parse
     * and returns early, giving the same result. The goal text is forwarded as given, even if
     * blank.
     */
    fun setCurrentChapterGoal(conversationId: String?, goal: String) {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull() ?: return
        chatService.setCurrentChapterGoal(uuid, goal)
    }

    fun endCurrentChapter(conversationId: String?) {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull() ?: return
        chatService.endCurrentChapter(uuid)
    }

    /**
     * A blank epoch is ignored, and the epoch is normalized once before the update runs.
     */
    fun setStoryEpoch(conversationId: String?, epoch: String) {
        if (conversationId.isNullOrBlank() || epoch.isBlank()) return
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        val normalizedEpoch = normalizeStoryTimeText(epoch)
        // The current story time is only filled in when it is blank. With an empty current time
        // and epoch "E", both fields become the normalized "E". With a current time already set,
        // only the epoch changes.
        chatService.updateConversationState(uuid) { conversation ->
            conversation.copy(
                storyEpoch = normalizedEpoch,
                currentStoryTime = conversation.currentStoryTime.ifBlank { normalizedEpoch },
            )
        }
    }

    /**
     * The story time has no blank check. The location is stored trimmed, and the epoch is only
     * seeded from the new time when no epoch exists yet.
     */
    fun updateCurrentStoryTimeAndLocation(
        conversationId: String?,
        storyTime: String,
        location: String,
    ) {
        if (conversationId.isNullOrBlank()) return
        val uuid = runCatching { Uuid.parse(conversationId) }.getOrNull() ?: return
        chatService.updateConversationState(uuid) { conversation ->
            val normalizedTime = normalizeStoryTimeText(storyTime)
            conversation.copy(
                storyEpoch = conversation.storyEpoch.ifBlank { normalizedTime },
                currentStoryTime = normalizedTime,
                currentLocation = location.trim(),
            )
        }
    }

    /**
     * The event is updated by its id alone, and the write is launched, so this method returns
     * before the repository has changed.
     */
    fun updateEventTimeAndLocation(
        item: StoryMemoryEventItem,
        storyTime: String,
        location: String,
    ) {
        viewModelScope.launch {
            storyEventRepository.updateStoryTimeAndLocation(
                id = item.id,
                storyStartTime = normalizeStoryTimeText(storyTime),
                locationLabel = location.trim(),
            )
        }
    }

    /**
     * For an id that does not parse, this returns a new flow fixed at Idle that nothing ever
     * updates. Each such call makes a separate flow.
     */
    fun storyMemoryUpdateStatusFlow(conversationId: String?): StateFlow<StoryMemoryUpdateStatus> {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull()
        return if (uuid == null) {
            MutableStateFlow(StoryMemoryUpdateStatus.Idle)
        } else {
            chatService.getStoryMemoryUpdateStatusFlow(uuid)
        }
    }

    /**
     * Uses the same rule as storyMemoryUpdateStatusFlow: a valid id gets the service's flow, and
     * any other id gets a fresh flow fixed at Idle.
     */
    fun characterCardUpdateStatusFlow(conversationId: String?): StateFlow<CharacterCardUpdateStatus> {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull()
        return uuid?.let { chatService.getCharacterCardUpdateStatusFlow(it) }
            ?: MutableStateFlow(CharacterCardUpdateStatus.Idle)
    }

    /**
     * Like the other card edits, this goes through updateConversation, which reads the
     * conversation, applies the change and saves it.
     */
    fun toggleCharacterCards(conversationId: String?, enabled: Boolean) {
        updateConversation(conversationId) { conversation ->
            conversation.copy(characterCardsEnabled = enabled)
        }
    }

    /**
     * The card is appended without checking its id. If a card with the same id is added twice,
     * both copies are later replaced by updateCharacterCard and removed by deleteCharacterCard.
     */
    fun addCharacterCard(conversationId: String?, card: CharacterCard) {
        updateConversation(conversationId) { conversation ->
            conversation.copy(characterCards = conversation.characterCards + card)
        }
    }

    /**
     * Every card whose id matches is replaced. With no match, the list is saved unchanged.
     */
    fun updateCharacterCard(conversationId: String?, card: CharacterCard) {
        updateConversation(conversationId) { conversation ->
            conversation.copy(
                characterCards = conversation.characterCards.map { if (it.id == card.id) card else it },
            )
        }
    }

    /**
     * All cards with a matching id are removed, not just the first one.
     */
    fun deleteCharacterCard(conversationId: String?, card: CharacterCard) {
        updateConversation(conversationId) { conversation ->
            conversation.copy(
                characterCards = conversation.characterCards.filterNot { it.id == card.id },
            )
        }
    }

    /**
     * The id is parsed the same way as elsewhere, and the scan itself runs inside ChatService.
     */
    fun scanAllCharacters(conversationId: String?) {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull() ?: return
        chatService.scanAllCharacters(uuid)
    }

    /**
     * cardId is already a Uuid, so only the conversation id needs parsing. The scopes are
     * forwarded as given.
     */
    fun refreshCharacterCard(conversationId: String?, cardId: Uuid, scopes: Set<CharacterCardRefreshScope>) {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull() ?: return
        chatService.refreshCharacterCard(uuid, cardId, scopes)
    }

    /**
     * The id is parsed before launching, so an invalid id never starts a coroutine.
     */
    private fun updateConversation(conversationId: String?, update: (Conversation) -> Conversation) {
        val uuid = runCatching { Uuid.parse(conversationId.orEmpty()) }.getOrNull() ?: return
        viewModelScope.launch {
            // This reads the conversation flow's value at the moment the coroutine runs, applies
            // update to that snapshot and saves the result.
            val current = chatService.getConversationFlow(uuid).value
            chatService.saveConversation(uuid, update(current))
        }
    }

    /**
     * Deactivation uses the repository's own deactivate call. Activate and reject instead write
     * the status strings "active" and "rejected".
     */
    fun deactivatePreference(id: String) {
        viewModelScope.launch {
            userPreferenceMemoryRepository.deactivate(id)
        }
    }

    fun activatePreference(id: String) {
        viewModelScope.launch {
            userPreferenceMemoryRepository.updateStatus(id, "active")
        }
    }

    fun rejectPreference(id: String) {
        viewModelScope.launch {
            userPreferenceMemoryRepository.updateStatus(id, "rejected")
        }
    }

    /**
     * Confirming a pending memory sets its status to "active". Rejecting it sets "rejected".
     */
    fun confirmPendingMemory(item: StoryMemoryPendingItem) {
        viewModelScope.launch {
            updatePendingMemoryStatus(item, "active")
        }
    }

    fun rejectPendingMemory(item: StoryMemoryPendingItem) {
        viewModelScope.launch {
            updatePendingMemoryStatus(item, "rejected")
        }
    }

    /**
     * The type strings match the ones set by the three toPendingUiModel functions. Any other type
     * matches no branch and writes nothing. Each call updates a list holding one id.
     */
    private suspend fun updatePendingMemoryStatus(item: StoryMemoryPendingItem, status: String) {
        when (item.type) {
            "relationship" -> relationshipFactRepository.updateStatus(listOf(item.id), status)
            "event" -> storyEventRepository.updateStatus(listOf(item.id), status)
            "scene" -> sceneStateRepository.updateStatus(listOf(item.id), status)
        }
    }

    /**
     * If conversationMap has no entry for the conversation, a fixed fallback title is used. The
     * position in the history comes from the branch path only.
     */
    internal fun SceneStateEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
        messageOrderMaps: Map<String, Map<String, Int>>,
    ): StoryMemorySceneItem {
        val conversation = conversationMap[conversationId]
        return StoryMemorySceneItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            timeLabel = timeLabel,
            locationLabel = locationLabel,
            summary = situationSummary,
            presentCharacters = parseStringList(presentCharacterNames),
            physicalStateSummary = physicalStateSummary,
            branchPath = branchPath,
            historyOrder = historyOrderForBranch(branchPath, messageOrderMaps[conversationId].orEmpty()),
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * Confidence is shown as a whole percentage truncated by toInt, so 0.876 becomes "87%".
     */
    internal fun RelationshipFactEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryRelationshipItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryRelationshipItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            subjectName = subjectName,
            targetName = targetName,
            relationType = relationType,
            summary = summary,
            isCurrent = isCurrent,
            confidenceLabel = "${(confidence * 100).toInt()}%",
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * The history position is found first by looking up messageNodeId in this conversation's order
     * map. Only if that id is absent does the branch path decide. If neither matches,
     * historyOrderForBranch gives Int.MAX_VALUE.
     */
    internal fun StoryEventEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
        messageOrderMaps: Map<String, Map<String, Int>>,
    ): StoryMemoryEventItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryEventItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            title = title,
            summary = summary,
            charactersInvolved = parseStringList(charactersInvolved),
            locationLabel = locationLabel,
            importance = importance,
            eventType = eventType,
            storyStartTime = storyStartTime,
            branchPath = branchPath,
            historyOrder = messageOrderMaps[conversationId]?.get(messageNodeId)
                ?: historyOrderForBranch(branchPath, messageOrderMaps[conversationId].orEmpty()),
            createdAtLabel = createdAt.toUiTimeLabel(),
        )
    }

    /**
     * Book chapters use their own fallback title when the conversation is missing. A null
     * completedAt becomes an empty label.
     */
    internal fun BookChapterEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): BookChapterItem {
        val conversation = conversationMap[conversationId]
        return BookChapterItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知书本",
            chapterIndex = chapterIndex,
            title = title,
            summary = summary,
            goal = goal,
            status = status,
            statusLabel = when (status) {
                // The two known statuses get fixed labels. Any other status is shown raw, and a
                // blank status gets a fixed placeholder.
                BookChapterEntity.STATUS_ACTIVE -> "进行中"
                BookChapterEntity.STATUS_COMPLETED -> "已结束"
                else -> status.ifBlank { "未知" }
            },
            createdAtLabel = createdAt.toUiTimeLabel(),
            completedAtLabel = completedAt?.toUiTimeLabel().orEmpty(),
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * The three list fields are stored as JSON text. Each is parsed on its own, so one malformed
     * field becomes an empty list without affecting the others.
     */
    internal fun ChapterIntentEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryChapterIntentItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryChapterIntentItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            shortGoal = shortGoal,
            requiredBeats = parseStringList(requiredBeats),
            blockedDecisions = parseStringList(blockedDecisions),
            pacingState = pacingState,
            openQuestions = parseStringList(openQuestions),
            confidenceLabel = "${(confidence * 100).toInt()}%",
            isCurrent = isCurrent,
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * The category falls back from category to preferenceType to a fixed label. The preference
     * text falls back to the summary. A blank status is derived from isActive.
     */
    internal fun UserPreferenceMemoryEntity.toUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryPreferenceItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryPreferenceItem(
            id = id,
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            category = category.ifBlank { preferenceType.ifBlank { "偏好" } },
            preference = preference.ifBlank { summary },
            positiveExamples = parseStringList(positiveExamples),
            negativeExamples = parseStringList(negativeExamples),
            signals = parseStringList(signals),
            status = status.ifBlank { if (isActive) "active" else "archived" },
            applicability = applicability,
            strengthLabel = "${(strength * 100).toInt()}%",
            evidence = evidence,
            confidenceLabel = "${(confidence * 100).toInt()}%",
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * Items marked "relationship" here are routed back to relationshipFactRepository by
     * updatePendingMemoryStatus.
     */
    internal fun RelationshipFactEntity.toPendingUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryPendingItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryPendingItem(
            id = id,
            type = "relationship",
            typeLabel = "关系",
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            title = "$subjectName -> $targetName",
            summary = summary,
            metaLabels = buildList {
                // The relation type is only shown when it is not blank. The confidence label is
                // always present.
                if (relationType.isNotBlank()) add(relationType)
                add("置信 ${(confidence * 100).toInt()}%")
            },
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * The importance label always comes first, followed by the event type and the location when
     * they are not blank.
     */
    internal fun StoryEventEntity.toPendingUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryPendingItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryPendingItem(
            id = id,
            type = "event",
            typeLabel = "事件",
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            title = title.ifBlank { "未命名事件" },
            summary = summary,
            metaLabels = buildList {
                add("重要度 $importance")
                if (eventType.isNotBlank()) add(eventType)
                if (locationLabel.isNotBlank()) add(locationLabel)
            },
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * The title joins the non-blank time and location with " / ". A time "night" with a blank
     * location gives "night", and if both are blank a fixed placeholder is used.
     */
    internal fun SceneStateEntity.toPendingUiModel(
        conversationMap: Map<String, StoryMemoryConversationSummary>,
    ): StoryMemoryPendingItem {
        val conversation = conversationMap[conversationId]
        return StoryMemoryPendingItem(
            id = id,
            type = "scene",
            typeLabel = "场景",
            conversationId = conversationId,
            conversationTitle = conversation?.title ?: "未知对话",
            title = listOf(timeLabel, locationLabel).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { "场景快照" },
            summary = situationSummary,
            metaLabels = parseStringList(presentCharacterNames),
            updatedAtLabel = updatedAt.toUiTimeLabel(),
        )
    }

    /**
     * Any decode failure, such as text that is not JSON or not a list of strings, yields an empty
     * list. Entries are trimmed and empty ones dropped, so ["  A ", ""] becomes ["A"].
     */
    private fun parseStringList(raw: String): List<String> {
        return runCatching {
            json.decodeFromString<List<String>>(raw)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
    }

    /**
     * The label uses the device's zone at the time of the call, so the same stored millis can show
     * differently after the zone changes.
     */
    internal fun Long.toUiTimeLabel(): String {
        return Instant.ofEpochMilli(this)
            .atZone(ZoneId.systemDefault())
            .format(formatter)
    }

    // Maps node ids and message ids to the position of their node in the message history.
    internal fun buildMessageOrderMap(nodesPayload: String): Map<String, Int> {
        // A payload that fails to decode leaves the map empty. Every id lookup then misses, and
        // items fall back to Int.MAX_VALUE.
        val result = mutableMapOf<String, Int>()
        val nodes = runCatching {
            json.decodeFromString<List<MessageNode>>(nodesPayload)
        }.getOrDefault(emptyList())
        // The index is the node's position in the decoded list. If an id appears in more than one
        // node, the later node's index overwrites the earlier one.
        nodes.forEachIndexed { index, node ->
            result[node.id.toString()] = index
            // Reading currentMessage is guarded because it can throw. A node where it does still
            // records its node id and its messages' ids.
            runCatching {
                node.currentMessage.id.toString()
            }.getOrNull()?.let { selectedMessageId ->
                result[selectedMessageId] = index
            }
            node.messages.forEach { message ->
                result[message.id.toString()] = index
            }
        }
        return result
    }

    // The last id of the branch path found in the history decides the order; unknown branches sort last.
    private fun historyOrderForBranch(
        branchPath: String,
        messageOrderMap: Map<String, Int>,
    ): Int {
        // A branch path that fails to decode becomes empty, which skips the loop and returns
        // Int.MAX_VALUE.
        val path = runCatching {
            json.decodeFromString<List<String>>(branchPath)
        }.getOrDefault(emptyList())
        // Scanning from the end means the deepest known id wins: with path ["a","b","c"] and map
        // {a:0, b:3}, "c" is missing, "b" matches, and the result is 3.
        for (messageId in path.asReversed()) {
            val order = messageOrderMap[messageId]
            if (order != null) return order
        }
        return Int.MAX_VALUE
    }
}
