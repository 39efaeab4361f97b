/*
 * Exposes the settings flow as a flow of the web-search flag by collecting it through
 * WebSearchEnabledCollector. ChatVM holds the result as eager state.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.rikkahub.data.datastore.Settings

/** Each collect subscribes upstream anew and maps every settings value to its web-search flag. */
internal class WebSearchEnabledFlow(private val flow: Flow<Settings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WebSearchEnabledCollector(collector))
    }
}
