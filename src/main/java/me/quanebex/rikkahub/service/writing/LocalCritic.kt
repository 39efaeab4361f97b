/*
 * Asks a chat model to review a story draft against the planner contract in a StoryStateSnapshot
 * and turns its JSON reply into a LocalCritique. critique picks a model through findModelById from
 * the fast model id and the assistant's or global chat model id, sends one user message built by
 * buildPrompt, then cuts out the JSON object, decodes it and normalizes it. A blank draft, a
 * missing model or provider, a timeout, an error or an unreadable reply all return a passing
 * critique, so the check never blocks the draft. Raw streamed chunks are forwarded to onRawTrace.
 */
package me.quanebex.rikkahub.service.writing

import android.util.Log
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.findModelById
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.generateTextWithRawTrace
import me.quanebex.rikkahub.utils.jsonInstant

class LocalCritic(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    suspend fun critique(
        draft: String,
        state: StoryStateSnapshot,
        assistant: Assistant,
        onRawTrace: (String) -> Unit = {},
    ): LocalCritique {
        // Blank drafts pass without calling any model.
        if (draft.isBlank()) return LocalCritique(pass = true)

        val settings = settingsStore.settingsFlow.first()
        val model = settings.findModelById(settings.fastModelId, assistant.chatModelId ?: settings.chatModelId)
            ?: return LocalCritique(pass = true)
        val providerSetting = model.findProvider(settings.providers) ?: return LocalCritique(pass = true)
        val provider = providerManager.getProviderByType(providerSetting)

        // After 45 seconds withTimeoutOrNull yields null, which becomes an empty string; thrown
        // errors are logged and also become empty, so both end as a pass at the blank check below.
        val result = runCatching {
            withTimeoutOrNull(45000) {
                provider.generateTextWithRawTrace(
                    providerSetting = providerSetting,
                    messages = listOf(
                        UIMessage.user(
                            buildPrompt(
                                draft = draft,
                                state = state,
                            )
                        )
                    ),
                    params = TextGenerationParams(model = model, maxTokens = 800, temperature = 0.2f),
                    onRawChunk = onRawTrace,
                )
            }?.trim().orEmpty()
        }.onFailure {
            Log.w(TAG, "critique failed", it)
        }.getOrDefault("")

        if (result.isBlank()) return LocalCritique(pass = true)
        // If decoding fails, the raw reply is logged and a passing critique is returned; a
        // successful decode still goes through normalized.
        return runCatching {
            jsonInstant.decodeFromString<LocalCritique>(extractJsonObject(result))
        }.onFailure {
            Log.w(TAG, "parse critique failed: $result", it)
        }.getOrNull()?.normalized() ?: LocalCritique(pass = true)
    }

    /**
     * States the JSON schema and rules, then appends the planner contract (a fixed placeholder
     * when blank) and the draft verbatim.
     */
    internal fun buildPrompt(
        draft: String,
        state: StoryStateSnapshot,
    ): String = """
        你是文学编辑，检查初稿质量，只输出1-3个最严重问题。输出JSON。pass=true时问题为空。

        只输出严格 JSON，不要 markdown，不要解释。

        JSON schema:
        {
          "pass": true,
          "mainIssue": null,
          "problems": [],
          "revisionInstruction": null
        }

        判断标准：
        - 只指出会明显伤害正文质量的问题，不挑小毛病。
        - 如果 Planner 执行合同要求某句台词、动作或正文素材必须写入，但初稿没有实际写出来，必须 pass=false。
        - 如果初稿把用户指定内容当成已经发生后的前情，只写后续反应，而没有写到该内容发生，必须 pass=false。
        - 如果初稿围绕微动作、光影、声响、呼吸长度反复铺陈，却没有执行 Planner 合同中的核心戏剧动作，必须 pass=false。
        - problems 最多 3 条。
        - revisionInstruction 必须是可执行的局部修订指令；涉及用户指定台词/动作缺失时，要明确要求从当前场景写到该内容实际出现。
        - 如果初稿已经可用，pass 必须为 true，mainIssue/revisionInstruction 为 null，problems 为空数组。

        Planner 执行合同：
        ${state.plannerContract.ifBlank { "无" }}

        初稿：
        $draft
    """.trimIndent()

    /**
     * Trims the problems, drops blank ones and keeps at most three. A pass, or a failure with no
     * problems left, clears every field. Otherwise a blank mainIssue falls back to the first
     * problem, so problems [" A ", "", "B"] give mainIssue "A".
     */
    private fun LocalCritique.normalized(): LocalCritique {
        val trimmedProblems = problems.map { it.trim() }
            .filter { it.isNotBlank() }
            .take(3)
        if (pass || trimmedProblems.isEmpty()) {
            return copy(pass = true, mainIssue = null, problems = emptyList(), revisionInstruction = null)
        }
        return copy(
            pass = false,
            mainIssue = mainIssue?.trim()?.takeIf { it.isNotBlank() } ?: trimmedProblems.firstOrNull(),
            problems = trimmedProblems,
            revisionInstruction = revisionInstruction?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Takes the text from the first '{' through the last '}', so `ok {"pass":true} end` yields
     * `{"pass":true}`. Without such a pair, the text is returned unchanged for the decoder.
     */
    private fun extractJsonObject(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) text.substring(start, end + 1) else text
    }

    private companion object {
        private const val TAG = "LocalCritic"
    }
}
