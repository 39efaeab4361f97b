/*
 * Holds the shapes that model replies are decoded into before the story-memory and card code store
 * them, plus the card fields a refresh may target. Every draft field has a default, so a reply
 * missing keys still decodes with blank or neutral values.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/** A story event as the memory model reports it, before it is stored. */
@Serializable
data class StoryEventDraft(
    val title: String = "",
    val summary: String = "",
    val locationLabel: String = "",
    val charactersInvolved: List<String> = emptyList(),
    val importance: Int = 1,
    val eventType: String = "",
)

/** The scene as the memory model reports it; the story-memory scan stores it as the branch's scene. */
@Serializable
data class SceneStateDraft(
    val timeLabel: String = "",
    val locationLabel: String = "",
    val situationSummary: String = "",
    val presentCharacterNames: List<String> = emptyList(),
    val physicalStateSummary: String = "",
)

/** A relationship as the memory model reports it; the scan merges it into the relationship facts. */
@Serializable
data class RelationshipFactDraft(
    val subjectName: String = "",
    val targetName: String = "",
    val relationType: String = "",
    val summary: String = "",
    val confidence: Float = 0.5f,
)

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
    /**
     * Each constant pairs with one field through the exhaustive when expressions in
     * CharacterCardUpdateHandler, so a new constant fails to compile until mergeDraft and
     * cardFieldName handle it.
     */
    FIXED,
    RELATIONSHIP,
    OUTFIT,
    MENTAL,
    DYNAMIC,
}
