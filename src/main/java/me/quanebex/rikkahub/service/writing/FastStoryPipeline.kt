/*
 * Produces story text through a caller-supplied generator while a model-based factual review runs
 * at the same time, then regenerates at most once if the review rejects. The review uses the
 * settings' current chat model and provider, asks for a short low-temperature reply, and reads a
 * passed flag and reason from the first JSON-like object in it. A missing model or provider, a
 * timeout, a blank reply or a parse failure all count as a pass, so only an explicit rejection
 * causes the retry.
 */
package me.quanebex.rikkahub.service.writing

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.generateTextWithRawTrace

private const val TAG = "FastStoryPipeline"

/**
 * 快速管线。生成与审核并行；审核不过一次性打回重生成。
 */
class FastStoryPipeline(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore
) {
    data class ReviewResult(val passed: Boolean, val reason: String? = null)

    /**
     * onGenerate：生成一版正文，可重试调用。
     */
    suspend fun generateWithReview(
        generatePrompt: String,
        reviewPrompt: String,
        assistant: Assistant,
        onGenerate: suspend (String) -> String,
        onStage: (String) -> Unit = {},
        onTrace: (String) -> Unit = {},
        onTraceStart: (String) -> Unit = {},
        onRawTrace: (String, String) -> Unit = { _, _ -> }
    ): FastStoryResult {
        onStage("快速管线：生成中")
        onTraceStart("生成")
        // Both jobs start together and coroutineScope returns only after both finish; if either
        // throws, the other is cancelled and the exception propagates.
        val (first, reviewResult) = coroutineScope {
            val genJob = async { onGenerate(generatePrompt) }
            val revJob = async { runReview(assistant, reviewPrompt) { chunk -> onRawTrace("Review", chunk) } }
            genJob.await() to revJob.await()
        }
        val (finalText, finalReview) = if (reviewResult == null || reviewResult.passed) {
            onTrace("审核通过")
            first to reviewResult
        } else {
            onTrace("审核未通过：${reviewResult.reason}")
            onStage("快速管线：审核打回，重新生成中")
            onTraceStart("生成(修订)")
            val retryPrompt = """
                $generatePrompt

                上一轮生成被事实审核驳回，原因：${reviewResult.reason}
                请修正以上事实性问题后重新生成正文。
            """.trimIndent()
            // The regenerated text is not reviewed again; the result keeps the first review's
            // failed status and reason.
            onGenerate(retryPrompt) to reviewResult
        }
        onStage("快速管线：完成")
        return FastStoryResult(finalText, finalReview?.passed ?: true, finalReview?.reason)
    }

    suspend fun runReview(
        assistant: Assistant,
        prompt: String,
        onRawTrace: (String) -> Unit = {}
    ): ReviewResult {
        val settings = settingsStore.settingsFlow.first()
        val model = settings.getCurrentChatModel() ?: return ReviewResult(true)
        val providerSetting = model.findProvider(settings.providers) ?: return ReviewResult(true)
        val provider = providerManager.getProviderByType(providerSetting)
        // After 60 seconds this yields null, which becomes an empty string, so the blank check
        // below passes the review.
        val text = withTimeoutOrNull(60_000) {
            provider.generateTextWithRawTrace(
                providerSetting = providerSetting,
                messages = listOf(UIMessage.user(prompt)),
                params = TextGenerationParams(model = model, temperature = 0.1f, maxTokens = 500),
                onRawChunk = onRawTrace
            )
        }?.trim() ?: ""
        if (text.isBlank()) return ReviewResult(true)
        return runCatching {
            val json = extractJsonObject(text)
            // Only a literal "passed": true passes, and a missing key means rejection; the reason
            // stops at the first double quote, e.g. {"passed": false, "reason": "name mismatch"}
            // gives "name mismatch".
            val pass = Regex("\"passed\"\\s*:\\s*true").containsMatchIn(json)
            val reason = if (pass) null else Regex("\"reason\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1)
            ReviewResult(passed = pass, reason = reason)
        }.getOrElse { error ->
            Log.w(TAG, "review parse failed", error)
            ReviewResult(true)
        }
    }

    /**
     * Cuts from the first '{' to the last '}', e.g. ok {"passed":true} done gives {"passed":true};
     * without such a pair the whole text is returned.
     */
    private fun extractJsonObject(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start != -1 && end != -1 && end > start) text.substring(start, end + 1) else text
    }
}
