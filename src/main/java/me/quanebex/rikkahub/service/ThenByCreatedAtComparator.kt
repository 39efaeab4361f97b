package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

/**
 * Falls back to ascending createdAt only when [primary] reports a tie.
 */
internal class ThenByCreatedAtComparator(
    private val primary: Comparator<StoryEventEntity>,
) : Comparator<StoryEventEntity> {
    override fun compare(a: StoryEventEntity, b: StoryEventEntity): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        return a.createdAt.compareTo(b.createdAt)
    }
}
