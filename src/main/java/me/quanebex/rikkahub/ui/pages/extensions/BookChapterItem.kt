/*
 * Immutable data holder for one chapter of a conversation, carrying display-ready label strings
 * for its status and timestamps beside the raw fields.
 */
package me.quanebex.rikkahub.ui.pages.extensions

data class BookChapterItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val chapterIndex: Int,
    val title: String,
    val summary: String,
    val goal: String,
    val status: String,
    val statusLabel: String,
    val createdAtLabel: String,
    val completedAtLabel: String,
    val updatedAtLabel: String,
)
