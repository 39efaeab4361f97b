/*
 * Immutable record of one story event, carrying its conversation id and title, a history order
 * number and a creation label string.
 */
package me.quanebex.rikkahub.ui.pages.extensions

/**
 * equals and hashCode use all thirteen properties, so two events are equal only if every field
 * matches.
 */
data class StoryMemoryEventItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val title: String,
    val summary: String,
    val charactersInvolved: List<String>,
    val locationLabel: String,
    val importance: Int,
    val eventType: String,
    val storyStartTime: String,
    val branchPath: String,
    val historyOrder: Int,
    val createdAtLabel: String,
)
