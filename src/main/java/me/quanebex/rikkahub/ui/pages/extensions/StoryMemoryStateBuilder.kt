package me.quanebex.rikkahub.ui.pages.extensions

import kotlinx.coroutines.CoroutineScope
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.ConversationEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard

/**
 * Builds one complete workbench state from the loaded tables. The result always has isLoading
 * false.
 */
internal class StoryMemoryStateBuilder(
    private val vm: StoryMemoryWorkbenchVM,
    private val scope: CoroutineScope,
) {
    operator fun invoke(
        conversationAndScenes: Pair<List<ConversationEntity>, List<SceneStateEntity>>,
        relationshipAndEvents: Pair<List<RelationshipFactEntity>, List<StoryEventEntity>>,
        intentAndPreferences: Pair<List<ChapterIntentEntity>, List<UserPreferenceMemoryEntity>>,
        chapters: List<BookChapterEntity>,
        pendingEntities: PendingStoryMemoryEntities,
    ): StoryMemoryWorkbenchState {
        val (conversations, scenes) = conversationAndScenes
        val (relationships, events) = relationshipAndEvents
        val (chapterIntents, preferences) = intentAndPreferences

        // Keyed by conversation id; with duplicate ids the last conversation wins.
        val conversationMap = conversations.associate { conversation ->
            conversation.id to StoryMemoryConversationSummary(
                conversationId = conversation.id,
                title = conversation.title.ifBlank { "未命名对话" },
                updatedAtLabel = vm.toUiTimeLabel(conversation.updateAt),
            )
        }
        val updatedAtMap = conversations.associate { it.id to it.updateAt }
        val messageOrderMap = conversations.associate { it.id to vm.buildMessageOrderMap(it.nodes) }
        val books = conversationMap.values.sortedByDescending { it.updatedAtLabel }

        val sceneItems = scenes
            .map { vm.toUiModel(it, conversationMap, messageOrderMap) }
            .sortedWith(compareByDescending<StoryMemorySceneUiModel> { updatedAtMap[it.scene.conversationId] }.thenBy { it.scene.sceneTimestamp }.thenBy { it.scene.id })

        val relationshipItems = relationships
            .map { vm.toUiModel(it, conversationMap) }

        val eventItems = events
            .map { vm.toUiModel(it, conversationMap, messageOrderMap) }
            .sortedWith(compareBy<StoryMemoryEventUiModel> { it.event.chapterNumber < 0 }.thenBy { it.event.chapterNumber }.thenBy { it.event.storyTimestamp }.thenBy { it.event.id })

        val chapterItems = chapters
            .map { vm.toUiModel(it, conversationMap) }
            .sortedWith(compareBy<StoryMemoryChapterUiModel> { it.chapter.primaryPartOrder }.thenBy { it.chapter.primaryChapterOrder })

        val chapterIntentItems = chapterIntents
            .map { vm.toUiModel(it, conversationMap) }
            .sortedByDescending { it.intent.updatedAt }

        val preferenceItems = preferences
            .map { vm.toUiModel(it, conversationMap) }
            .sortedByDescending { it.preference.updatedAt }

        // The sort is stable, so items with equal updatedAt keep the order relationships, events,
        // scenes.
        val pendingItems = buildList {
            addAll(pendingEntities.relationships.map { vm.toPendingUiModel(it, conversationMap) })
            addAll(pendingEntities.events.map { vm.toPendingUiModel(it, conversationMap) })
            addAll(pendingEntities.scenes.map { vm.toPendingUiModel(it, conversationMap) })
        }.sortedByDescending { it.updatedAt }

        // Collect character cards from all conversations
        val characterCardItems = conversations.flatMap { conv ->
            val convSummary = conversationMap[conv.id]
            val bookTitle = convSummary?.title ?: "未知书本"
            // Unparseable card JSON gives this conversation no cards instead of failing the whole
            // state.
            val cards = runCatching {
                vm.json.decodeFromString<List<CharacterCard>>(conv.characterCards)
            }.getOrDefault(emptyList())
            cards.map { card ->
                StoryMemoryCharacterCardItem(
                    conversationId = conv.id,
                    bookTitle = bookTitle,
                    card = card,
                )
            }
        }

        // The global toggle and story-time fields come from the first conversation only. With no
        // conversations the toggle defaults to true and the strings to empty. Per-conversation
        // toggles are kept in cachedCharacterCardsEnabled.
        val firstConv = conversations.firstOrNull()
        val enabled = firstConv?.characterCardsEnabled ?: true

        return StoryMemoryWorkbenchState(
            isLoading = false,
            books = books,
            scenes = sceneItems,
            relationships = relationshipItems,
            events = eventItems,
            chapters = chapterItems,
            chapterIntents = chapterIntentItems,
            preferences = preferenceItems,
            pending = pendingItems,
            characterCards = characterCardItems,
            characterCardsEnabled = enabled,
            cachedCharacterCardsEnabled = conversations.associate { it.id to it.characterCardsEnabled },
            cachedStoryEpoch = firstConv?.storyEpoch ?: "",
            cachedCurrentStoryTime = firstConv?.currentStoryTime ?: "",
            cachedCurrentLocation = firstConv?.currentLocation ?: "",
        )
    }
}
