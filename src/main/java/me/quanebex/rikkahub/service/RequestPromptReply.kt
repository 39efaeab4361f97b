/*
 * Sends one prompt to a provider as a single user message and returns the generated chunk, with
 * temperature fixed at 0.3 and output capped at 1000 tokens.
 */
package me.quanebex.rikkahub.service

import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage

/**
 * The message list holds only this prompt, so earlier conversation turns are not sent with it.
 */
internal suspend fun requestPromptReply(
    provider: Provider<ProviderSetting>,
    setting: ProviderSetting,
    prompt: String,
    model: Model,
): MessageChunk = provider.generateText(
    providerSetting = setting,
    messages = listOf(UIMessage.user(prompt)),
    params = TextGenerationParams(
        model = model,
        temperature = 0.3f,
        maxTokens = 1000,
    )
)
