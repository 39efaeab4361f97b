/*
 * Four serializable constants that classify a user's story intent.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class StoryUserIntentKind {
    ActionInstruction,
    CharacterSpeech,
    MustInclude,
    ClarificationNote
}
