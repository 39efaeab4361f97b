package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

/**
 * Falls back to ascending createdAt only when thenBy reports a tie.
 */
internal class ThenByCreatedAtComparator(
    private val thenBy: Comparator<StoryEventEntity>,
) : Comparator<StoryEventEntity> {
    override fun compare(a: StoryEventEntity, b: StoryEventEntity): Int {
        val prev = thenBy.compare(a, b)
        if (prev != 0) return prev
        return a.createdAt.compareTo(b.createdAt)
    }
}
