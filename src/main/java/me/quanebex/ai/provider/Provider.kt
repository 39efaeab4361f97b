/*
 * One contract per API kind, typed by its setting. generateText suspends until the whole reply
 * comes back as one chunk. streamText yields chunks as they arrive.
 */
package me.quanebex.ai.provider

import kotlinx.coroutines.flow.Flow
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage

/** Talks to one kind of model API. */
interface Provider<T : ProviderSetting> {
    suspend fun generateText(
        providerSetting: T,
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): MessageChunk

    fun streamText(
        providerSetting: T,
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<MessageChunk>
}
