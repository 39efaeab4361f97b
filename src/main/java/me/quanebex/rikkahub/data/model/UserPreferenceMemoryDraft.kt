/*
 * Serializable draft record in which every field has a default, so decoding input that lacks any
 * key still succeeds, with confidence starting at 0.5.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserPreferenceMemoryDraft(
    val preferenceType: String = "",
    val summary: String = "",
    val evidence: String = "",
    val confidence: Float = 0.5f,
)
