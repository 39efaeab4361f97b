package me.quanebex.rikkahub.ui.pages.extensions

/** One relationship fact for display; confidence and update time are labels. */
data class StoryMemoryRelationshipItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val subjectName: String,
    val targetName: String,
    val relationType: String,
    val summary: String,
    val isCurrent: Boolean,
    val confidenceLabel: String,
    val updatedAtLabel: String,
)
