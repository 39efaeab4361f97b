package me.quanebex.rikkahub.ui.pages.extensions

/** One book (conversation) in the workbench's list. */
data class StoryMemoryConversationSummary(
    val conversationId: String,
    val title: String,
    val updatedAtLabel: String,
)
