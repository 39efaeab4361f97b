/*
 * Turns a user's input into story prose through a fixed chain: a draft from the current chat
 * model, one critique, an optional revision, then a continuity check with at most one fix and
 * recheck. `run` drives the chain and passes the same story state and assistant to every stage.
 * Callbacks report stage labels, trace snippets and raw model chunks as they arrive. The latest
 * text is carried forward in one variable, and a shared counter caps revisions. The result holds
 * the final text, the first-draft critique and the latest continuity result.
 */
package me.quanebex.rikkahub.service.writing

import android.util.Log
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.generateTextWithRawTrace
import me.quanebex.rikkahub.utils.jsonInstant

private const val TAG = "LocalWritingWorkshop"
/**
 * Shared cap across both revision paths: one critique-driven revision plus one continuity fix can
 * both happen, since the count is 1 before the continuity branch checks it.
 */
private const val MAX_REVISION_COUNT = 2

/**
 * 本地写作工作坊 — 依据 Planner 执行合同完成 草稿 → 审稿 → 必要修订 → 连续性检查。
 */
class LocalWritingWorkshop(
    private val localCritic: LocalCritic,
    private val revisionWriter: RevisionWriter,
    private val lightContinuityChecker: LightContinuityChecker,
    private val settingsStore: SettingsStore,
    private val providerManager: ProviderManager,
) {
    /**
     * 执行完整写作工作坊流程，返回最终正文与各模块审查结果。
     *
     * 链路：
     * 1. 当前聊天模型 — 基于 Planner 执行合同生成正文初稿
     * 2. LocalCritic — 审稿
     * 3. 按需修订（RevisionWriter）— 最多 1 次
     * 4. 连续性检查；未通过时修订一次并复查
     *
     * 初稿为空或与用户输入相同时抛出 IllegalStateException。
     */
    suspend fun run(
        userInput: String,
        recentMessages: List<UIMessage>,
        state: StoryStateSnapshot,
        assistant: Assistant,
        onStage: (String) -> Unit = {},
        onTrace: (String) -> Unit = {},
        onTraceStart: (String) -> Unit = {},
        onRawTrace: (agentName: String, chunk: String) -> Unit = { _, _ -> },
    ): LocalWritingResult {
        Log.i(TAG, "=== LocalWritingWorkshop Start ===")

        // ── 生成正文初稿 ──
        onStage("写作循环：初稿中")
        onTraceStart("DraftWriter 初稿")
        val draftContent = draft(userInput, recentMessages, state, assistant) { onRawTrace("DraftWriter", it) }
        // Rejects the draft when it is empty or only echoes the input after trimming; `draft`
        // returns an empty string on timeout or failure, so those cases also end here.
        if (draftContent.isBlank() || draftContent.trim() == userInput.trim()) {
            throw IllegalStateException("DraftWriter 未能生成有效正文")
        }
        Log.i(TAG, "draft length=${draftContent.length}")
        onTrace("初稿片段：${draftContent.previewSnippet()}")

        // ── 审稿 ──
        var finalDraft = draftContent
        var revisionCount = 0

        onStage("写作循环：审稿中")
        onTraceStart("LocalCritic 审稿")
        // Critique is computed once on the first draft and never recomputed, so later stages rely
        // on this one value.
        val critique = localCritic.critique(finalDraft, state, assistant) { onRawTrace("LocalCritic", it) }
        onTrace(
            if (critique.pass) "审稿：通过，进入连续性检查"
            else "审稿：${critique.mainIssue ?: critique.problems.firstOrNull() ?: "需要修订"}",
        )

        // ── 按需修订 ──
        while (!critique.pass && critique.revisionInstruction != null && revisionCount < MAX_REVISION_COUNT) {
            onStage("写作循环：修订中")
            onTraceStart("RevisionWriter 修订")
            val revised = revisionWriter.revise(finalDraft, critique, state, assistant) { onRawTrace("RevisionWriter", it) }
            // A blank revision keeps the previous text instead of replacing it.
            finalDraft = revised.trim().ifBlank { finalDraft }
            revisionCount++
            Log.i(TAG, "revision #$revisionCount done, length=${finalDraft.length}")
            onTrace("修订片段：${finalDraft.previewSnippet()}")
            break // 一次修订后交给连续性检查
        }

        // ── 轻量连续性检查 ──
        onStage("写作循环：连续性检查中")
        onTraceStart("ContinuityChecker 连续性")
        var continuityCheck = lightContinuityChecker.check(finalDraft, state, assistant) { onRawTrace("ContinuityChecker", it) }
        onTrace(
            if (continuityCheck.pass) "连续性：通过"
            else "连续性：${continuityCheck.fixInstruction ?: continuityCheck.hardErrors.firstOrNull() ?: "发现硬错误"}",
        )
        // For example, a critique revision leaves `revisionCount` at 1, which is still below 2, so
        // a failed continuity check still gets its fix here.
        if (!continuityCheck.pass && revisionCount < MAX_REVISION_COUNT) {
            onStage("写作循环：连续性修订中")
            // Without a fix instruction the hard errors become the instruction, each prefixed and
            // joined with "; "; with no hard errors either, the instruction is an empty string.
            val fix = continuityCheck.fixInstruction
                ?: continuityCheck.hardErrors.joinToString("; ") { "修复：$it" }
            onTraceStart("RevisionWriter 连续性修订")
            val revised = revisionWriter.revise(
                finalDraft,
                LocalCritique(pass = false, revisionInstruction = fix),
                state,
                assistant,
            ) { onRawTrace("RevisionWriter", it) }
            finalDraft = revised.trim().ifBlank { finalDraft }
            revisionCount++

            onTrace("连续性修订片段：${finalDraft.previewSnippet()}")
            onStage("写作循环：复查中")
            onTraceStart("ContinuityChecker 复查")
            // The recheck replaces the earlier result, and no further revision follows even if it
            // still fails.
            continuityCheck = lightContinuityChecker.check(finalDraft, state, assistant) { onRawTrace("ContinuityChecker", it) }
            onTrace(if (continuityCheck.pass) "复查：通过" else "复查：仍需人工确认")
            Log.i(TAG, "continuity revision #$revisionCount done")
        }

        onStage("写作循环：完成")
        Log.i(TAG, "=== LocalWritingWorkshop End === revisions=$revisionCount")

        // The critique returned is the one made on the first draft; it is not re-run after a
        // revision, so its pass flag may not describe text.
        return LocalWritingResult(
            text = finalDraft,
            critique = critique,
            continuityCheck = continuityCheck,
        )
    }

    // ──────────────────────────────────────────────
    // 本地模型初稿
    // ──────────────────────────────────────────────

    private suspend fun draft(
        userInput: String,
        recentMessages: List<UIMessage>,
        state: StoryStateSnapshot,
        assistant: Assistant,
        onRawTrace: (String) -> Unit = {},
    ): String {
        // Reads one snapshot of the settings at call time; later changes do not affect this draft.
        val settings = settingsStore.settingsFlow.first()
        val model = settings.getCurrentChatModel()
            ?: throw IllegalStateException("未设置聊天模型")
        val providerSetting = model.findProvider(settings.providers)
            ?: throw IllegalStateException("聊天模型缺少可用提供商")
        // Throws nothing itself; the two lookups above throw when the model or provider is
        // missing, and those exceptions propagate to `run` because they occur before the try
        // block.
        val provider = providerManager.getProviderByType(providerSetting)

        // Keeps the last four non-system messages, each cut to 800 chars, then cuts the whole to
        // 3200. For example, four full user messages give 4×805 + 3×2 = 3226 chars, so the last 26
        // are dropped.
        val recentContext = recentMessages
            .filterNot { it.role == MessageRole.SYSTEM }
            .takeLast(4)
            .joinToString("\n\n") { message ->
                val role = when (message.role) {
                    MessageRole.USER -> "用户"
                    MessageRole.ASSISTANT -> "助手"
                    else -> message.role.name
                }
                "[$role]\n${message.toText().trim().take(800)}"
            }
            .take(3200)
            .ifBlank { "无最近上下文。" }

        // The whole snapshot goes into the prompt as JSON, including `plannerContract`, which is
        // also given separately below.
        val stateText = jsonInstant.encodeToString(StoryStateSnapshot.serializer(), state)
        val prompt = """
            你是本地写作工作坊的 DraftWriter。基于 Planner 执行合同和上下文生成正文初稿。
            只输出正文，不要解释、标题、Markdown 代码块或元评论。
            如果存在 Planner 执行合同，必须优先执行合同中的戏剧动作、禁止漂移和必须写入内容。
            保持时间、地点、角色知识和随身状态连续。
            如果用户输入像角色台词、动作或必须出现的剧情素材，必须把它自然写进正文，不要只顺着它继续往后写。
            如果用户输入包含明确台词，正文必须从当前场景写到该台词被相应角色说出；不要把该台词当作已经说完后的前情。
            不要输出【可选行动】；下一步选项由独立模块生成。

            用户输入：$userInput
            最近上下文：$recentContext
            当前状态：$stateText
            Planner 执行合同：${state.plannerContract.ifBlank { "无" }}
        """.trimIndent()

        return try {
            // Returns null after 90 seconds; the `?: ""` turns that into an empty draft, which
            // `run` rejects.
            withTimeoutOrNull(90000L) {
                provider.generateTextWithRawTrace(
                    providerSetting = providerSetting,
                    messages = listOf(UIMessage.user(prompt)),
                    params = TextGenerationParams(
                        model = model,
                        temperature = assistant.temperature ?: 0.7f,
                        maxTokens = assistant.maxTokens ?: 4000,
                    ),
                    onRawChunk = onRawTrace,
                )
            }?.trim() ?: ""
        } catch (e: Exception) {
            // Errors are logged and turned into an empty draft so `run` reports a single failure
            // message.
            Log.e(TAG, "draft failed", e)
            ""
        }
    }

    /**
     * Collapses whitespace runs to single spaces so a trace line stays on one line, capped at 180
     * chars.
     */
    private fun String.previewSnippet(): String =
        replace(Regex("\\s+"), " ").trim().take(180)
}
