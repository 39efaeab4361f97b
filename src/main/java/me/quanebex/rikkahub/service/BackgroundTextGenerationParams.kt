package me.quanebex.rikkahub.service

import me.quanebex.ai.core.ReasoningLevel
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.TextGenerationParams

// Moved out of ChatService.kt so the background agents build while that file waits on the
// post-processor helpers it calls.
internal fun backgroundTextGenerationParams(
    model: Model,
    reasoningLevel: ReasoningLevel = ReasoningLevel.OFF,
): TextGenerationParams {
    return TextGenerationParams(
        model = model,
        reasoningLevel = reasoningLevel,
        customHeaders = model.customHeaders,
        customBody = model.customBodies,
    )
}
