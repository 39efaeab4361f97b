/*
 * Serializable severity of a clarification question; questions default to Light.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ClarificationQuestionLevel {
    Light,
    Critical,
}
