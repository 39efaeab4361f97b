/*
 * Writes each emitted workbench state into _state, replacing the previous value.
 */
package me.quanebex.rikkahub.ui.pages.extensions

import kotlinx.coroutines.flow.FlowCollector

internal class StoryMemoryStateCollector(private val vm: StoryMemoryWorkbenchVM) : FlowCollector<StoryMemoryWorkbenchState> {
    override suspend fun emit(value: StoryMemoryWorkbenchState) {
        vm._state.value = value
    }
}
