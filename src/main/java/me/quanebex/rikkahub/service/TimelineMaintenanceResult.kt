/*
 * Holds one serializable timeline maintenance result: chunk time bounds, current location, event
 * hints and notes.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

/**
 * Every field has an empty default, so decoding input that omits any key still succeeds.
 */
@Serializable
internal data class TimelineMaintenanceResult(
    val chunkStartTime: String = "",
    val chunkEndTime: String = "",
    val currentLocation: String = "",
    val events: List<TimelineEventTimeHint> = emptyList(),
    val notes: String = "",
)
