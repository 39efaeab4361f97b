/*
 * Holds one remembered user preference for a conversation and its branch, as a flat record whose
 * list-like fields are plain strings that default to "[]".
 */
package me.quanebex.rikkahub.data.db.entity

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field with a default takes that default, and updatedAt falls back to
 * createdAt, so only id, conversationId and createdAt must be present.
 */
@Serializable
data class UserPreferenceMemoryEntity(
    val id: String,
    val scopeType: String = "book",
    val conversationId: String,
    val branchPath: String = "[]",
    val preferenceType: String = "",
    val category: String = "",
    val preference: String = "",
    val summary: String = "",
    val evidence: String = "",
    val positiveExamples: String = "[]",
    val negativeExamples: String = "[]",
    val signals: String = "[]",
    val strength: Float = 0.5f,
    val confidence: Float = 0.5f,
    val status: String = "active",
    val applicability: String = "",
    val sourceMessageId: String? = null,
    val isActive: Boolean = true,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
)
