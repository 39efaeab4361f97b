/*
 * Serializable pacing choice; only Careful changes clarificationPromptBlock output.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class StoryPacingMode {
    Normal,
    Careful,
}
