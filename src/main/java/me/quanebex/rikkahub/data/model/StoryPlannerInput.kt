/*
 * Bundles everything a story planning step receives into one serializable value: the user's intent
 * and its constraint, the pacing settings, and separate lists of recent context, scene, character,
 * lorebook and recalled-memory facts.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance can be built and kotlinx decoding fills
 * any absent key from its default.
 */
@Serializable
data class StoryPlannerInput(
    val userIntent: String = "",
    val inputConstraint: StoryUserIntentConstraint = StoryUserIntentConstraint(),
    val clarificationGuidance: String = "",
    val pacingMode: StoryPacingMode = StoryPacingMode.Normal,
    val carefulGranularity: CarefulPacingGranularity = CarefulPacingGranularity.Direction,
    val customCarefulRule: String = "",
    val recentContext: List<String> = emptyList(),
    val sceneFacts: List<String> = emptyList(),
    val activeCharacterFacts: List<String> = emptyList(),
    val lorebookFacts: List<String> = emptyList(),
    val recalledMemories: List<String> = emptyList(),
)
