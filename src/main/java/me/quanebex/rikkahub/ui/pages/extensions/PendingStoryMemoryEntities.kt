/*
 * Bundles relationship facts, story events and scene states into three lists, so they can be
 * passed together as a single value.
 */
package me.quanebex.rikkahub.ui.pages.extensions

import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

internal data class PendingStoryMemoryEntities(
    val relationships: List<RelationshipFactEntity>,
    val events: List<StoryEventEntity>,
    val scenes: List<SceneStateEntity>,
)
