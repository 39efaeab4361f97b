/*
 * Holds one serializable text summary with a random UUID string id, source message ids and an
 * epoch-millisecond creation time.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

/**
 * Only summary is required, so each new instance gets a fresh id and current timestamp unless
 * given.
 */
@Serializable
data class StoryContextSummary(
    val id: String = Uuid.random().toString(),
    val summary: String,
    val sourceMessageIds: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
)
