package me.quanebex.ai.provider

import kotlinx.serialization.json.JsonElement
import me.quanebex.ai.core.ReasoningLevel

/** What one request asks of the model besides the messages. */
data class TextGenerationParams(
    val model: Model,
    val temperature: Float? = null,
    val maxTokens: Int? = null,
    val reasoningLevel: ReasoningLevel = ReasoningLevel.OFF,
    val customHeaders: Map<String, String> = emptyMap(),
    val customBody: Map<String, JsonElement> = emptyMap(),
)
