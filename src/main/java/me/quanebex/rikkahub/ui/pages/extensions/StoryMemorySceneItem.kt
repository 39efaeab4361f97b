package me.quanebex.rikkahub.ui.pages.extensions

/** One stored scene for display; historyOrder places it in the message history. */
data class StoryMemorySceneItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val timeLabel: String,
    val locationLabel: String,
    val summary: String,
    val presentCharacters: List<String>,
    val physicalStateSummary: String,
    val branchPath: String,
    val historyOrder: Int,
    val updatedAtLabel: String,
)
