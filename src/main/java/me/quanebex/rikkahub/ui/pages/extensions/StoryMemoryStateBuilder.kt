/*
 * Turns raw story-memory rows for a set of conversations into one StoryMemoryWorkbenchState for
 * display. Conversations are first indexed by id into summaries, update times and message-order
 * maps. Every later mapping reads those lookups, so they must be built before the other items.
 * Each list gets its own ordering, three kinds of pending entity are merged into one newest-first
 * list, and character cards are decoded from each conversation's JSON. Toggle and story-time
 * settings are taken from the first conversation.
 */
package me.quanebex.rikkahub.ui.pages.extensions

import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.ConversationEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard

internal class StoryMemoryStateBuilder(
    private val vm: StoryMemoryWorkbenchVM,
) {
    /**
     * Returns a complete state with isLoading cleared; each input list is re-sorted here except
     * relationships, which keep their input order.
     */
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

        // Keyed by id, so a duplicated id keeps its last conversation; a blank title falls back to
        // a fixed placeholder.
        val conversationMap = conversations.associate { conversation ->
            conversation.id to StoryMemoryConversationSummary(
                conversationId = conversation.id,
                title = conversation.title.ifBlank { "未命名对话" },
                updatedAtLabel = with(vm) { conversation.updateAt.toUiTimeLabel() },
            )
        }
        val updatedAtMap = conversations.associate { it.id to it.updateAt }
        val messageOrderMaps = conversations.associate { it.id to vm.buildMessageOrderMap(it.messageNodes) }
        val books = conversationMap.values.sortedByDescending { it.updatedAtLabel }

        // Scenes from the most recently updated conversation come first, then follow historyOrder
        // within it, with id breaking ties; a scene whose conversation is absent has a null key
        // and sorts after all others.
        val sceneItems = scenes
            .map { with(vm) { it.toUiModel(conversationMap, messageOrderMaps) } }
            .sortedWith(compareByDescending<StoryMemorySceneItem> { updatedAtMap[it.conversationId] }.thenBy { it.historyOrder }.thenBy { it.id })

        val relationshipItems = relationships
            .map { with(vm) { it.toUiModel(conversationMap) } }

        // Events are ordered by historyOrder across all conversations, not grouped by conversation
        // first.
        val eventItems = events
            .map { with(vm) { it.toUiModel(conversationMap, messageOrderMaps) } }
            .sortedWith(compareBy<StoryMemoryEventItem> { it.historyOrder }.thenBy { it.id })

        // Chapters are grouped by conversationId, then listed in chapterIndex order.
        val chapterItems = chapters
            .map { with(vm) { it.toUiModel(conversationMap) } }
            .sortedWith(compareBy<BookChapterItem> { it.conversationId }.thenBy { it.chapterIndex })

        // Sorted on the raw updatedAt before mapping, so the newest intents lead.
        val chapterIntentItems = chapterIntents
            .sortedByDescending { it.updatedAt }
            .map { with(vm) { it.toUiModel(conversationMap) } }

        val preferenceItems = preferences
            .sortedByDescending { it.updatedAt }
            .map { with(vm) { it.toUiModel(conversationMap) } }

        // Each pending item is paired with its updatedAt so the three kinds can be merged; the
        // sort is stable, so on equal times relationships stay ahead of events and events ahead of
        // scenes.
        val pendingItems = buildList {
            addAll(pendingEntities.relationships.map { it.updatedAt to with(vm) { it.toPendingUiModel(conversationMap) } })
            addAll(pendingEntities.events.map { it.updatedAt to with(vm) { it.toPendingUiModel(conversationMap) } })
            addAll(pendingEntities.scenes.map { it.updatedAt to with(vm) { it.toPendingUiModel(conversationMap) } })
        }.sortedByDescending { it.first }.map { it.second }

        // Collect character cards from all conversations
        val characterCardItems = conversations.flatMap { conv ->
            val bookTitle = conversationMap[conv.id]?.title ?: "未知书本"
            // Any failure while decoding, such as malformed JSON, yields no cards for that
            // conversation instead of aborting the whole build.
            val cards = runCatching {
                vm.json.decodeFromString<List<CharacterCard>>(conv.characterCards)
            }.getOrDefault(emptyList())
            cards.map { card ->
                StoryMemoryCharacterCardItem(
                    conversationId = conv.id,
                    conversationTitle = bookTitle,
                    card = card,
                )
            }
        }

        // The global toggle and story-time fields come from the first conversation only. With no
        // conversations the toggle defaults to true and the strings to empty. Per-conversation
        // toggles are kept in characterCardsEnabledByConversation.
        val firstConv = conversations.firstOrNull()

        return StoryMemoryWorkbenchState(
            isLoading = false,
            conversations = books,
            sceneItems = sceneItems,
            relationshipItems = relationshipItems,
            storyEvents = eventItems,
            chapters = chapterItems,
            chapterIntents = chapterIntentItems,
            userPreferences = preferenceItems,
            pendingItems = pendingItems,
            characterCards = characterCardItems,
            characterCardsEnabled = firstConv?.characterCardsEnabled ?: true,
            characterCardsEnabledByConversation = conversations.associate { it.id to it.characterCardsEnabled },
            storyEpoch = firstConv?.storyEpoch ?: "",
            currentStoryTime = firstConv?.currentStoryTime ?: "",
            currentLocation = firstConv?.currentLocation ?: "",
        )
    }
}
