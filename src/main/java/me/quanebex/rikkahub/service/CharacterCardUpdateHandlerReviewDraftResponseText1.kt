package me.quanebex.rikkahub.service

import android.util.Log
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage

private suspend fun reviewDraftResponseText(
    provider: Provider<ProviderSetting>,
    providerSetting: ProviderSetting,
    prompt: String,
    model: Model,
): MessageChunk? {
    // Any failure of the call is logged and returned as null instead of thrown. The low
    // temperature keeps the review close to deterministic, and maxTokens caps its length.
    return runCatching {
        provider.generateText(
            providerSetting = providerSetting,
            messages = listOf(UIMessage.user(prompt)),
            params = backgroundTextGenerationParams(model).copy(temperature = 0.1f, maxTokens = 1600),
        )
    }.onFailure {
        Log.e("CharacterCardUpdate", "reviewDraft AI call failed", it)
    }.getOrNull()
}
