/*
 * Maps each settings value from upstream to its enableWebSearch flag and forwards it to the
 * wrapped collector supplied by WebSearchEnabledFlow.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.datastore.Settings

internal class WebSearchEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // Emits on every settings emission, so equal values are repeated.
        collector.emit(value.enableWebSearch)
    }
}
