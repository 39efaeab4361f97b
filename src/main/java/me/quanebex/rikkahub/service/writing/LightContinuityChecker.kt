/*
 * Asks the current chat model whether revised story text breaks hard continuity rules, and returns
 * its JSON verdict as a ContinuityCheckResult. It reads settings and the story state snapshot,
 * builds one prompt and makes a single generation call. Blank input text is the only case that
 * fails without asking the model. A missing model or provider, a timeout, an empty reply,
 * unparseable JSON or an exception all return pass=true.
 */
package me.quanebex.rikkahub.service.writing

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.generateTextWithRawTrace
import me.quanebex.rikkahub.utils.jsonInstant

private const val TAG = "LightContinuityChecker"

/**
 * Checks a revised text only for hard continuity errors against the story state; its own faults
 * never block the text.
 */
class LightContinuityChecker(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    suspend fun check(
        revised: String,
        state: StoryStateSnapshot,
        assistant: Assistant?,
        onRawTrace: (String) -> Unit = {},
    ): ContinuityCheckResult {
        if (revised.isBlank()) return ContinuityCheckResult(pass = false, hardErrors = listOf("正文为空"))
        val settings = settingsStore.settingsFlow.first()
        // A missing model or provider setting returns a pass, so an unconfigured check never
        // blocks the text.
        val model = settings.getCurrentChatModel() ?: return ContinuityCheckResult(pass = true)
        val providerSetting = model.findProvider(settings.providers) ?: return ContinuityCheckResult(pass = true)
        val provider = providerManager.getProviderByType(providerSetting)
        val stateJson = jsonInstant.encodeToString(StoryStateSnapshot.serializer(), state)
        // The JSON shape in the prompt uses the same fields as ContinuityCheckResult. Each blank
        // state section is replaced by placeholder text rather than left empty.
        val prompt = """
            你是轻量连续性检查器，只检查硬错误，不负责文学审美。
            只输出严格 JSON，不要 markdown。

            检查范围：时间跳跃、地点跳跃、角色知识越界、衣着/随身物前后不一致、已确立事实被推翻、Planner 合同中的必须写入内容缺失。
            不评价文风、节奏、修辞。没有硬错误时 pass=true。
            必须以“连续性事实”和“角色状态”为准；正文与这些事实冲突时，pass=false。
            如果 Planner 执行合同要求某句台词、动作或正文素材必须实际出现，而正文没有写到它发生，pass=false。

            JSON: {"pass":true,"hardErrors":[],"fixInstruction":null}

            状态：$stateJson
            Planner 执行合同：
            ${state.plannerContract.ifBlank { "无" }}

            连续性事实：
            ${state.continuityFacts.ifBlank { "无额外连续性事实。" }}

            角色状态：
            ${state.characterStates.ifBlank { "无角色卡状态。" }}

            正文：$revised
        """.trimIndent()
        return try {
            // The call is limited to 60 seconds. On timeout it yields null, which becomes "" and
            // then a pass.
            val text = withTimeoutOrNull(60_000) {
                // Temperature 0 keeps verdicts as repeatable as the provider allows. Raw chunks
                // are streamed to onRawTrace as they arrive.
                provider.generateTextWithRawTrace(
                    providerSetting = providerSetting,
                    messages = listOf(UIMessage.user(prompt)),
                    params = TextGenerationParams(model = model, temperature = 0f, maxTokens = 1200),
                    onRawChunk = onRawTrace,
                )
            }?.trim().orEmpty()
            if (text.isBlank()) return ContinuityCheckResult(pass = true)
            // Malformed or mismatched JSON is treated as a pass, not an error.
            runCatching {
                jsonInstant.decodeFromString(ContinuityCheckResult.serializer(), text.extractJsonObject())
            }.getOrElse { ContinuityCheckResult(pass = true) }
        } catch (e: Exception) {
            Log.e(TAG, "check failed", e)
            ContinuityCheckResult(pass = true)
        }
    }

    /**
     * Keeps the text from the first '{' to the last '}', so "```json {\"pass\":false} ```" becomes
     * "{\"pass\":false}". Without such a pair, the whole string is returned unchanged.
     */
    private fun String.extractJsonObject(): String {
        val start = indexOf('{')
        val end = lastIndexOf('}')
        return if (start != -1 && end != -1 && end > start) substring(start, end + 1) else this
    }
}
