/*
 * Holds three strings per timeline event: title, story time and location.
 */
package me.quanebex.rikkahub.ui.pages.chat

/**
 * As a data class, events with equal fields compare and hash equal.
 */
internal data class ChatTimelineEventItem(
    val title: String,
    val storyTime: String,
    val location: String,
)
