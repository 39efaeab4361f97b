/*
 * Carries a story-state snapshot as serializable text fields, with the last three defaulting to
 * empty when omitted.
 */
package me.quanebex.rikkahub.service.writing

import kotlinx.serialization.Serializable

/**
 * The first five fields have no defaults, so decoding fails unless each is present.
 */
@Serializable
data class StoryStateSnapshot(
    val compactScene: String,
    val compactRelationship: String,
    val recentEvents: String,
    val chapterGoal: String,
    val userPreferences: String,
    val characterStates: String = "",
    val continuityFacts: String = "",
    val plannerContract: String = "",
)
