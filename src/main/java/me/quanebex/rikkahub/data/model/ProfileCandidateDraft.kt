/*
 * Holds one serializable profile preference draft with text fields, example and signal lists, and
 * two float scores.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing field; both scores start at 0.5.
 */
@Serializable
data class ProfileCandidateDraft(
    val id: String = "",
    val category: String = "",
    val preference: String = "",
    val positiveExamples: List<String> = emptyList(),
    val negativeExamples: List<String> = emptyList(),
    val applicability: String = "",
    val strength: Float = 0.5f,
    val confidence: Float = 0.5f,
    val signals: List<String> = emptyList(),
)
