/*
 * Describes one constraint taken from a user's story input. Every field has a default, so
 * serialized data that omits fields still decodes.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryUserIntentConstraint(
    val kind: StoryUserIntentKind = StoryUserIntentKind.ActionInstruction,
    val speaker: String = "",
    val mustIncludeLines: List<String> = emptyList(),
    val note: String = "",
)
