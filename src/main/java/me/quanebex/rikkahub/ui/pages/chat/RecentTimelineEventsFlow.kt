/*
 * Adapts a story-event flow for ChatVM's timeline state by routing every upstream emission through
 * RecentTimelineEventsCollector. It keeps no state of its own.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

/**
 * Each collect subscribes upstream anew, turning every event list into at most three timeline
 * items.
 */
internal class RecentTimelineEventsFlow(private val flow: Flow<List<StoryEventEntity>>) : Flow<List<ChatTimelineEventItem>> {
    override suspend fun collect(collector: FlowCollector<List<ChatTimelineEventItem>>) {
        flow.collect(RecentTimelineEventsCollector(collector))
    }
}
