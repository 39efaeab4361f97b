/*
 * Groups drafted story memory parts into one serializable value, each optional or empty by
 * default.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, kotlinx decoding accepts input that leaves out any field.
 */
@Serializable
data class StoryMemoryDraft(
    val chapterIntent: ChapterIntentDraft? = null,
    val sceneState: SceneStateDraft? = null,
    val relationshipFacts: List<RelationshipFactDraft> = emptyList(),
    val storyEvents: List<StoryEventDraft> = emptyList(),
    val userPreferences: List<UserPreferenceMemoryDraft> = emptyList(),
)
