/*
 * Holds a story-planner review result: pass or fail, revision notes, and an optional clarification
 * request with options.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable
import me.quanebex.rikkahub.data.model.ClarificationOption

/**
 * Every field has a default, so JSON that omits fields still decodes, and an empty object reads as
 * passed with no clarification.
 */
@Serializable
data class StoryPlannerReviewOutput(
    val passed: Boolean = true,
    val revisionNotes: List<String> = emptyList(),
    val needsClarification: Boolean = false,
    val clarificationTitle: String = "",
    val clarificationDescription: String = "",
    val clarificationOptions: List<ClarificationOption> = emptyList(),
    val clarificationReason: String = "",
    val intentGuess: String = "",
)
