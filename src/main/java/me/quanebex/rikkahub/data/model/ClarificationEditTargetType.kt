/*
 * Serializable kinds of target an edit may name; each one serializes by its constant name.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ClarificationEditTargetType {
    AssistantMessage,
    CharacterCard,
    StoryMemory,
    UserProfile,
    ChapterIntent,
    DynamicLorebook,
    NextOptions,
}
