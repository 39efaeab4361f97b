/*
 * Holds, as one immutable value, what the story memory workbench shows: conversations, scene,
 * relationship, event, chapter and preference lists, pending items, character cards, and current
 * story time and place.
 */
package me.quanebex.rikkahub.ui.pages.extensions

/**
 * A default instance has isLoading true and every list and map empty; copy gives changed versions,
 * and characterCardsEnabledByConversation maps string keys to flags beside the single
 * characterCardsEnabled flag.
 */
data class StoryMemoryWorkbenchState(
    val isLoading: Boolean = true,
    val conversations: List<StoryMemoryConversationSummary> = emptyList(),
    val sceneItems: List<StoryMemorySceneItem> = emptyList(),
    val relationshipItems: List<StoryMemoryRelationshipItem> = emptyList(),
    val storyEvents: List<StoryMemoryEventItem> = emptyList(),
    val chapters: List<BookChapterItem> = emptyList(),
    val chapterIntents: List<StoryMemoryChapterIntentItem> = emptyList(),
    val userPreferences: List<StoryMemoryPreferenceItem> = emptyList(),
    val pendingItems: List<StoryMemoryPendingItem> = emptyList(),
    val characterCards: List<StoryMemoryCharacterCardItem> = emptyList(),
    val characterCardsEnabled: Boolean = true,
    val characterCardsEnabledByConversation: Map<String, Boolean> = emptyMap(),
    val storyEpoch: String = "",
    val currentStoryTime: String = "",
    val currentLocation: String = "",
)
