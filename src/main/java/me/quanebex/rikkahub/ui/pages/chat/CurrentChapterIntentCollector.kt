/*
 * Lets a collector of the single current chapter intent receive whole intent lists from upstream,
 * reducing each list before passing the result on.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity

internal class CurrentChapterIntentCollector(private val collector: FlowCollector<ChapterIntentEntity?>) : FlowCollector<List<ChapterIntentEntity>> {
    override suspend fun emit(value: List<ChapterIntentEntity>) {
        // Emits null when no intent is current. If several are current, the latest updatedAt wins.
        collector.emit(value.filter { it.isCurrent }.maxByOrNull { it.updatedAt })
    }
}
