/*
 * Sends one timeline-maintenance prompt to the provider as a single user message and returns the
 * model's reply chunk, or null when the call throws.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage

/**
 * [chunk] is used only to name the failing slice in the warning log.
 */
internal suspend fun requestTimelineMaintenanceReply(
    provider: Provider<ProviderSetting>,
    setting: ProviderSetting,
    prompt: String,
    model: Model,
    chunk: StoryMemoryScanChunk,
): MessageChunk? {
    val result = runCatching {
        // Keeps the background defaults but lowers temperature and raises the token cap to 2400.
        provider.generateText(
            providerSetting = setting,
            messages = listOf(UIMessage.user(prompt)),
            params = backgroundTextGenerationParams(model).copy(
                temperature = 0.1f,
                maxTokens = 2400,
            ),
        )
    }
    // Any failure is logged with the chunk id and yields null instead of throwing.
    result.onFailure { error ->
        Log.w("StoryMemoryUpdate", "timeline maintenance failed for chunk ${chunk.id}", error)
    }
    return result.getOrNull()
}
