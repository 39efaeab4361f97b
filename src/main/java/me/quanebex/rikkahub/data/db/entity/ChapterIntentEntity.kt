/*
 * Holds one intent record per conversation as plain values; four text fields default to [], and
 * confidence to 0.5.
 */
package me.quanebex.rikkahub.data.db.entity

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, conversationId and updatedAt; any other missing field takes its default.
 */
@Serializable
data class ChapterIntentEntity(
    val id: String,
    val conversationId: String,
    val branchPath: String = "[]",
    val shortGoal: String = "",
    val requiredBeats: String = "[]",
    val blockedDecisions: String = "[]",
    val pacingState: String = "",
    val openQuestions: String = "[]",
    val confidence: Float = 0.5f,
    val isCurrent: Boolean = true,
    val updatedAt: Long,
)
