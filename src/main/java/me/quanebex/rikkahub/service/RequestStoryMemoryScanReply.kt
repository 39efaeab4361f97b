/*
 * Sends one story-memory prompt to the chat provider as a single user message with the background
 * parameters, and turns any thrown failure into a logged null.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage

/**
 * Uses the background parameters unchanged. Any failure is logged as an error and returns null, so
 * callers must handle a missing response.
 */
internal suspend fun requestStoryMemoryScanReply(
    provider: Provider<ProviderSetting>,
    setting: ProviderSetting,
    prompt: String,
    model: Model,
): MessageChunk? {
    // runCatching catches every Throwable, CancellationException included, so a cancelled call
    // also returns null instead of rethrowing.
    val result = runCatching {
        provider.generateText(
            providerSetting = setting,
            messages = listOf(UIMessage.user(prompt)),
            params = backgroundTextGenerationParams(model),
        )
    }.onFailure { error ->
        Log.e("StoryMemoryUpdate", "scanFullConversation AI call failed", error)
    }
    return result.getOrNull()
}
