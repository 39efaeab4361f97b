/*
 * Wraps the repository's intent-list flow as a flow of the one current intent by collecting
 * upstream through CurrentChapterIntentCollector. ChatVM turns it into state with stateIn.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity

/**
 * Each collect subscribes upstream anew and maps every list to its current intent, or null.
 */
internal class CurrentChapterIntentFlow(private val flow: Flow<List<ChapterIntentEntity>>) : Flow<ChapterIntentEntity?> {
    override suspend fun collect(collector: FlowCollector<ChapterIntentEntity?>) {
        flow.collect(CurrentChapterIntentCollector(collector))
    }
}
