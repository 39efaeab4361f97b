package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

/**
 * Looks up sourceMessageId before messageNodeId. Unmapped events compare equal to each other, so a
 * tie-breaker must order them.
 */
internal class MessageOrderComparator(
    private val messageOrder: Map<String, Int>,
) : Comparator<StoryEventEntity> {
    override fun compare(a: StoryEventEntity, b: StoryEventEntity): Int {
        // Events whose message is not in the order map sort last
        val ai = messageOrder[a.sourceMessageId] ?: messageOrder[a.messageNodeId] ?: Int.MAX_VALUE
        val bi = messageOrder[b.sourceMessageId] ?: messageOrder[b.messageNodeId] ?: Int.MAX_VALUE
        return ai.compareTo(bi)
    }
}
