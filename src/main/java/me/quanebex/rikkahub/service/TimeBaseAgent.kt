/*
 * Builds a prompt from the conversation's story time, location and recent messages, sends it as
 * one user message to the current chat model's provider, and decodes the reply into a
 * TimeAssessResult. Settings are read once per call. Every failure path ends in null: a blank
 * story time, no model or provider, a timeout or error, an empty reply, or JSON that cannot be
 * parsed. The returned newStoryTime goes through normalizeStoryTimeText so it matches the stored
 * format.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Asks the chat model how much story time the latest exchange took, and where it ends.
 */
class TimeBaseAgent(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    suspend fun assessTime(
        conversation: Conversation,
        assistant: Assistant?,
        onRawTrace: (String) -> Unit = {},
    ): TimeAssessResult? {
        // Falls back to storyEpoch when currentStoryTime is blank. Because normalizing trims,
        // whitespace-only text also counts as blank below.
        val currentStoryTime = normalizeStoryTimeText(
            conversation.currentStoryTime.ifBlank { conversation.storyEpoch }
        )
        if (currentStoryTime.isBlank()) {
            return null
        }
        // first() takes a single settings snapshot. A missing chat model or a model whose provider
        // is not in the list returns null.
        val settings = settingsStore.settingsFlow.first()
        val model = settings.getCurrentChatModel() ?: return null
        val providerSetting = model.findProvider(settings.providers) ?: return null
        val provider = providerManager.getProviderByType(providerSetting)

        // Keeps at most the last 6 non-system messages, each capped at 400 chars. Six full
        // messages plus labels and separators run past 2400 (about 6 × 406 + 10), so the final
        // cut keeps the last 2400 chars and trims the oldest message.
        val recentMessages = conversation.currentMessages
            .filter { it.role != MessageRole.SYSTEM }
            .takeLast(6)
            .joinToString("\n\n") { message ->
                val role = if (message.role == MessageRole.USER) "用户" else "助手"
                "[$role]: ${message.toText().trim().take(400)}"
            }
            .takeLast(2400)
            .ifBlank { "无最近对话。" }

        val prompt = """
            评估最近一轮故事剧情在真实世界中大约需要多长时间。

            规则：
            - 根据常识判断，不依赖文本长度
            - 一段详细打斗描写可能只过了 2 分钟
            - 一句"三天后"就过了 72 小时
            - 如果对话只是闲聊/讨论，可能只过了 5-10 分钟
            - 如果角色换了场景、做了长途旅行，时间相应增加

            当前故事时间：$currentStoryTime
            当前位置：${conversation.currentLocation.ifBlank { "(未设置)" }}
            最近对话：
            $recentMessages

            返回 JSON：
            {"elapsed":"30 minutes","newStoryTime":"1997-12-25T20:00","newLocation":"","reasoning":"..."}
        """.trimIndent()

        // Caps the request at 15 seconds. A timeout or a thrown error both reach the elvis and
        // return null, and thrown errors are logged first.
        val response = withTimeoutOrNull(15_000) {
            runCatching {
                provider.generateText(
                    providerSetting = providerSetting,
                    messages = listOf(UIMessage.user(prompt)),
                    params = backgroundTextGenerationParams(model),
                )
            }.onFailure { error ->
                Log.w(TAG, "assessTime failed", error)
            }.getOrNull()
        } ?: return null

        val responseText = response.choices.firstOrNull()?.message?.toText()?.trim().orEmpty()
        // The trace callback gets the raw text before the blank check, so empty replies are
        // reported too.
        onRawTrace(responseText)
        if (responseText.isBlank()) return null

        // Parse errors are logged and become null instead of propagating to the caller.
        return runCatching {
            jsonInstant.decodeFromString<TimeAssessResult>(responseText.extractJsonObject())
                .let { parsed ->
                    parsed.copy(newStoryTime = normalizeStoryTimeText(parsed.newStoryTime))
                }
        }.onFailure { error ->
            Log.w(TAG, "parse failed", error)
        }.getOrNull()
    }

    /**
     * Keeps the span from the first '{' to the last '}', dropping prose or code fences around it;
     * for example, "```json {\"a\":1} ```" becomes {"a":1}. With no such pair, the whole string is
     * returned and decoding fails on it.
     */
    private fun String.extractJsonObject(): String {
        val start = indexOf('{')
        val end = lastIndexOf('}')
        return if (start != -1 && end != -1 && end > start) substring(start, end + 1) else this
    }

    private companion object {
        const val TAG = "TimeBaseAgent"
    }
}
