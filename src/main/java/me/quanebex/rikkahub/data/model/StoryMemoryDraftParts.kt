package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/** A story event as the memory model reports it, before it is stored. */
@Serializable
data class StoryEventDraft(
    val title: String = "",
    val summary: String = "",
    val locationLabel: String = "",
)

/**
 * The scene as the memory model reports it. Nothing in the app reads its fields yet, so it carries
 * none; decoding skips the model's keys.
 */
@Serializable
class SceneStateDraft

/**
 * A relationship as the memory model reports it. Nothing in the app reads its fields yet, so it
 * carries none; decoding skips the model's keys.
 */
@Serializable
class RelationshipFactDraft

/**
 * One answer offered with a clarification question. Nothing in the app reads its fields yet, so it
 * carries none; decoding skips the model's keys.
 */
@Serializable
class ClarificationOption

/**
 * The parts of a character card that a refresh may rewrite, one per content field of
 * [CharacterCard].
 */
enum class CharacterCardRefreshScope {
    FIXED,
    RELATIONSHIP,
    OUTFIT,
    MENTAL,
    DYNAMIC,
}
