/*
 * Holds a story start time and location label for one timeline event, plus a confidence score and
 * reasoning text.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys instead of failing; confidence
 * becomes 0.5.
 */
@Serializable
internal data class TimelineEventTimeHint(
    val eventId: String = "",
    val title: String = "",
    val storyStartTime: String = "",
    val locationLabel: String = "",
    val confidence: Float = 0.5f,
    val reasoning: String = "",
)
