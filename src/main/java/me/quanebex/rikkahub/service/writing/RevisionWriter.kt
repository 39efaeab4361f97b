/*
 * Asks the current chat model to revise a story draft against a local critique, and returns the
 * draft unchanged whenever revision is skipped or fails. revise reads the settings once and
 * resolves the model and its provider. It then sends one user message built by buildPrompt and
 * streams raw chunks to the caller's trace callback.
 */
package me.quanebex.rikkahub.service.writing

import android.util.Log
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
import me.quanebex.rikkahub.utils.jsonInstant

class RevisionWriter(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    suspend fun revise(
        draft: String,
        critique: LocalCritique,
        state: StoryStateSnapshot,
        assistant: Assistant,
        onRawTrace: (String) -> Unit = {},
    ): String {
        // A passing critique or a blank draft needs no revision, so no settings are read and no
        // request is made.
        if (draft.isBlank() || critique.pass) return draft
        val settings = settingsStore.settingsFlow.first()
        // Without a current chat model or a matching provider setting there is nothing to call, so
        // the draft is returned as is.
        val model = settings.getCurrentChatModel() ?: return draft
        val providerSetting = model.findProvider(settings.providers) ?: return draft
        val provider = providerManager.getProviderByType(providerSetting)

        // Falls back to the original draft on failure, timeout or a blank revision
        return runCatching {
            // The limit is in milliseconds; on expiry the block yields null, which trim and
            // orEmpty turn into an empty string.
            withTimeoutOrNull(60_000) {
                provider.generateTextWithRawTrace(
                    providerSetting = providerSetting,
                    messages = listOf(UIMessage.user(buildPrompt(draft, critique, state))),
                    params = TextGenerationParams(model = model, temperature = 0.5f, maxTokens = 3000),
                    onRawChunk = onRawTrace,
                )
            }?.trim().orEmpty()
        }.onFailure { error ->
            Log.w(TAG, "revise failed", error)
        }.getOrNull().orEmpty().ifBlank { draft }
    }

    /**
     * Joins the fixed instructions with the planner contract (a placeholder when blank), the
     * critique encoded as JSON through its serializer, and the draft; trimIndent removes the
     * shared leading indentation.
     */
    internal fun buildPrompt(draft: String, critique: LocalCritique, state: StoryStateSnapshot) = """
        根据critique做局部修订，保留初稿生命力，不要改成总结。
        只输出修订后的正文，不要解释，不要 markdown。
        保留初稿的人称、时态、场景连续性、语气和有效细节。
        只修复critique指出的严重问题。
        如果 Planner 执行合同要求某句台词、动作或正文素材必须写入，修订稿必须把它实际写进正文。
        如果初稿从用户指定内容后面续写，修订稿要改为从当前场景自然写到该内容发生，再承接人物反应。

        Planner 执行合同：${state.plannerContract.ifBlank { "无" }}
        critique：${jsonInstant.encodeToString(LocalCritique.serializer(), critique)}
        初稿：$draft
    """.trimIndent()

    private companion object {
        const val TAG = "RevisionWriter"
    }
}
