/*
 * Unserialized value carrying one event's id, title, summary and location label, with no defaults.
 */
package me.quanebex.rikkahub.service

internal data class TimelineMaintenanceInputEvent(
    val id: String,
    val title: String,
    val summary: String,
    val locationLabel: String,
)
