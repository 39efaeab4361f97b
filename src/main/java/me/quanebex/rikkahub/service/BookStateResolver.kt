package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository

class BookStateResolver(
    private val sceneStateRepository: SceneStateRepository,
    private val relationshipFactRepository: RelationshipFactRepository,
    private val storyEventRepository: StoryEventRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
) {
    suspend fun resolve(
        conversation: Conversation,
        relevantEvents: List<StoryEventEntity> = emptyList(),
    ): StoryMemoryPromptContext {
        val conversationId = conversation.id.toString()
        val branchPath = currentBranchPath(conversation)
        val resolverWarnings = mutableListOf<String>()
        // Newest first, so firstOrNull below picks the latest current chapter intent.
        val chapterCandidates = chapterIntentRepository.listByConversationId(conversationId)
            .filter { it.isCurrent && isBranchCompatible(it.branchPath, branchPath) }
            .sortedByDescending { it.updatedAt }
        if (chapterCandidates.size > 1) {
            resolverWarnings += "检测到 ${chapterCandidates.size} 条当前章节意图，已采用最新一条"
        }
        val sceneCandidates = sceneStateRepository.listByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .sortedByDescending { it.updatedAt }
        if (sceneCandidates.size > 1) {
            resolverWarnings += "检测到多条分支兼容场景状态，已采用最新一条"
        }
        val queryText = generationQueryText(conversation)
        val rawSceneState = sceneCandidates.firstOrNull()
        val rawSceneNames = rawSceneState?.presentCharacterNames?.decodeResolverJsonList().orEmpty()
        // Scene names not backed by the recent query text are dropped, and both lists go to the
        // sanitizer so it can tell which names were removed.
        val supportedSceneNames = rawSceneNames.filter { name ->
            isSceneNameSupportedByRecentText(name, queryText)
        }
        // Lowercased canonical names make the later relevance checks case-insensitive.
        val currentSceneNames = supportedSceneNames
            .map { name -> canonicalCharacterName(name).lowercase() }
            .toSet()
        val sceneState = rawSceneState?.sanitizeSceneStateForCurrentTurn(rawSceneNames, supportedSceneNames)
        // This flag gates the relevance filters below. With no scene, or a scene with no supported
        // names, location or summary, relationships, events and profiles are kept regardless of
        // current-turn relevance.
        val hasSceneContext = sceneState?.let { scene ->
            currentSceneNames.isNotEmpty() || scene.locationLabel.isNotBlank() || scene.situationSummary.isNotBlank()
        } == true
        val relationshipCandidates = relationshipFactRepository.listCurrentByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
        val relationCandidatesByPair = relationshipCandidates.groupBy { fact ->
            relationshipPairKey(
                canonicalCharacterName(fact.subjectName),
                canonicalCharacterName(fact.targetName),
            )
        }
        // Candidates for one character pair collapse to the newest; confidence only breaks ties on
        // equal updatedAt. Because the pair key uses canonical names, variant spellings of the
        // same two characters merge into one fact.
        val relationshipFacts = relationCandidatesByPair.values
            .mapNotNull { candidates ->
                candidates.maxWithOrNull(compareBy<RelationshipFactEntity> { it.updatedAt }.thenBy { it.confidence })
            }
            .filter { fact -> !hasSceneContext || isRelationshipRelevantToCurrentTurn(fact, conversation, currentSceneNames) }
            .sortedWith(
                compareByDescending<RelationshipFactEntity> { relationRelevanceScore(it, conversation) }
                    .thenByDescending { it.updatedAt }
            )
            .take(12)
        // This counts pairs that had more than one candidate, not how many rows were discarded.
        val duplicateRelationshipPairs = relationCandidatesByPair.count { it.value.size > 1 }
        if (duplicateRelationshipPairs > 0) {
            resolverWarnings += "检测到 $duplicateRelationshipPairs 组重复当前关系，已按角色对收敛"
        }
        // The repository is queried only when the caller passes an empty list. The branch filter
        // and id dedup apply to either source, and filtering after the limit of 30 can leave fewer
        // than 10.
        val events = relevantEvents.ifEmpty {
            storyEventRepository.listImportantByConversationId(conversationId, limit = 30)
        }
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .distinctBy { it.id }
            .filter { event -> !hasSceneContext || isEventRelevantToCurrentTurn(event, conversation, currentSceneNames) }
            .sortedWith(
                compareByDescending<StoryEventEntity> { eventRelevanceScore(it, conversation) }
                    .thenByDescending { it.importance }
            )
            .take(10)
        // Entries whose profile text is longer than 180 characters are excluded before ranking.
        val profileEntries = userPreferenceMemoryRepository.listActiveByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .filter { profileText(it).length <= 180 }
            .filter { !hasSceneContext || isProfileRelevantToCurrentTurn(it, conversation) }
            .sortedWith(
                compareByDescending<UserPreferenceMemoryEntity> { profileRelevanceScore(it, conversation) }
                    .thenByDescending { it.strength + it.confidence }
            )
            .take(5)
        return StoryMemoryPromptContext(
            currentChapterIntent = chapterCandidates.firstOrNull(),
            currentSceneState = sceneState,
            relationshipFacts = relationshipFacts,
            relevantStoryEvents = events,
            userPreferenceEntries = profileEntries,
            shortTermInstructions = extractShortTermSignals(conversation),
            warnings = resolverWarnings,
        )
    }

}
