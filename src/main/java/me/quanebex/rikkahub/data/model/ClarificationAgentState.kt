/*
 * Serializable snapshot of clarification pacing, granularity, intent guess, guidance, recent
 * records and undo count.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts data with absent keys.
 */
@Serializable
data class ClarificationAgentState(
    val proactiveEnabled: Boolean = true,
    val pacingMode: StoryPacingMode = StoryPacingMode.Normal,
    val granularity: CarefulPacingGranularity = CarefulPacingGranularity.Direction,
    val customGranularity: String = "",
    val currentIntentGuess: String = "",
    val lastGuidance: String = "",
    val recentRecords: List<String> = emptyList(),
    val undoCount: Int = 0,
)
