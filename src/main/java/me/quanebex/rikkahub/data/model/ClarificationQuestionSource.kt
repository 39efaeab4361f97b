/*
 * Serializable set of places a clarification question can originate from.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ClarificationQuestionSource {
    UserInput,
    PlannerReview,
    Manual,
    CarefulMode,
}
