/*
 * Streams a provider's reply, passing each non-empty text or reasoning delta to a callback while
 * building the full text, and returns that text trimmed. If streaming throws or yields only blank
 * text, it makes one non-streaming call and reports the trimmed result as a single chunk. Both
 * paths pull text from chunks the same way.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage
import me.quanebex.ai.ui.UIMessagePart

private const val TAG = "StreamingTrace"

internal suspend fun <T : ProviderSetting> Provider<T>.generateTextWithRawTrace(
    providerSetting: T,
    messages: List<UIMessage>,
    params: TextGenerationParams,
    onRawChunk: (String) -> Unit,
): String {
    val raw = StringBuilder()
    var streamTextSucceeded = false
    runCatching {
        streamText(
            providerSetting = providerSetting,
            messages = messages,
            params = params,
        ).collect { chunk ->
            val delta = chunk.rawTraceDelta()
            // Empty deltas are dropped; whitespace-only ones keep the spaces and line breaks.
            if (delta.isNotEmpty()) {
                raw.append(delta)
                onRawChunk(delta)
            }
        }
    }.fold(
        onSuccess = {
            streamTextSucceeded = true
        },
        onFailure = { error ->
            Log.w(TAG, "streamText failed, falling back to generateText", error)
        }
    )

    // Blank stream output triggers the fallback even without an error, so the callback may already
    // have received whitespace deltas before the fallback text.
    if (streamTextSucceeded && raw.isNotBlank()) {
        return raw.toString().trim()
    }

    val text = generateText(
        providerSetting = providerSetting,
        messages = messages,
        params = params,
    ).rawTraceDelta().trim()
    if (text.isNotBlank()) {
        onRawChunk(text)
    }
    return text
}

fun MessageChunk.rawTraceDelta(): String {
    // Uses the first choice's delta, else its full message; with no choices the chunk yields an
    // empty string.
    val message = choices.firstOrNull()?.delta ?: choices.firstOrNull()?.message ?: return ""
    // Joins text and reasoning parts in order with no separator; other part kinds add nothing.
    return message.parts.joinToString("") { part ->
        when (part) {
            is UIMessagePart.Text -> part.text
            is UIMessagePart.Reasoning -> part.reasoning
            else -> ""
        }
    }
}
