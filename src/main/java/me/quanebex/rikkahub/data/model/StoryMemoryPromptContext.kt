/*
 * Bundles stored chapter, scene, relationship, event and preference entities with short-term
 * signal and warning strings into one immutable value, every field defaulting to null or empty.
 */
package me.quanebex.rikkahub.data.model

import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity

/**
 * Unlike StoryMemoryDraft, this holds database entities rather than drafts and is not marked
 * serializable.
 */
data class StoryMemoryPromptContext(
    val chapterIntent: ChapterIntentEntity? = null,
    val sceneState: SceneStateEntity? = null,
    val relationshipFacts: List<RelationshipFactEntity> = emptyList(),
    val relevantEvents: List<StoryEventEntity> = emptyList(),
    val userPreferences: List<UserPreferenceMemoryEntity> = emptyList(),
    val shortTermSignals: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
)
