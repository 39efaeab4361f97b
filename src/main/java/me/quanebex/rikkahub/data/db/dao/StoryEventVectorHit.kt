package me.quanebex.rikkahub.data.db.dao

/** One row of a vector search over story events: the event's id and its similarity score. */
data class StoryEventVectorHit(
    val id: String,
    val score: Double,
)
