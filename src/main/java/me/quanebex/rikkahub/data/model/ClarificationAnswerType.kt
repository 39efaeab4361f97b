/*
 * Enumerates the answer forms a clarification question can take, serialized by name.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ClarificationAnswerType {
    YesNo,
    Choice,
    ChoiceWithFreeInput,
    FreeInput,
}
