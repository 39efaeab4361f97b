/*
 * Serializable record bundling clarification edit changes with an id, task id, reason and creation
 * time.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys.
 */
@Serializable
data class ClarificationUndoRecord(
    val id: String = "",
    val taskId: String = "",
    val reason: String = "",
    val createdAt: Long = 0L,
    val changes: List<ClarificationEditChange> = emptyList(),
)
