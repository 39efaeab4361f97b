/*
 * Immutable value holder for one chapter intent, tagged with the id and title of the conversation
 * it belongs to.
 */
package me.quanebex.rikkahub.ui.pages.extensions

/**
 * Equality, hashCode and copy() use all eleven properties; the label fields are plain strings.
 */
data class StoryMemoryChapterIntentItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val shortGoal: String,
    val requiredBeats: List<String>,
    val blockedDecisions: List<String>,
    val pacingState: String,
    val openQuestions: List<String>,
    val confidenceLabel: String,
    val isCurrent: Boolean,
    val updatedAtLabel: String,
)
