/*
 * Reduces each list of stored story events to the chat page's short timeline strip, emitting
 * ChatTimelineEventItem lists to the wrapped collector.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

internal class RecentTimelineEventsCollector(private val collector: FlowCollector<List<ChatTimelineEventItem>>) : FlowCollector<List<StoryEventEntity>> {
    /**
     * For example, with five events where the second has a blank start time, four remain, and
     * items for the third, fourth and fifth are emitted.
     */
    override suspend fun emit(value: List<StoryEventEntity>) {
        // Events without a story start time are dropped before the last three are taken, so up to
        // three dated events stay in upstream order. Blank titles get a placeholder.
        collector.emit(
            value
                .filter { it.storyStartTime.isNotBlank() }
                .takeLast(3)
                .map { event ->
                    ChatTimelineEventItem(
                        title = event.title.ifBlank { "未命名事件" },
                        storyTime = event.storyStartTime,
                        location = event.locationLabel,
                    )
                }
        )
    }
}
