/*
 * Holds one pending story memory entry as plain text, linked to its conversation by id and title.
 */
package me.quanebex.rikkahub.ui.pages.extensions

data class StoryMemoryPendingItem(
    val id: String,
    val type: String,
    val typeLabel: String,
    val conversationId: String,
    val conversationTitle: String,
    val title: String,
    val summary: String,
    val metaLabels: List<String>,
    val updatedAtLabel: String,
)
