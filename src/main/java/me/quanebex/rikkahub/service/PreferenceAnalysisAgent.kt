/*
 * Runs a background language-model pass over a conversation to find recurring clothing-description
 * preferences, and stores new ones as candidate memory rows. analyze resolves a model, builds a
 * capped transcript and a list of up to 20 active preferences, sends both in one prompt with a
 * 60-second limit, and parses the reply as JSON. applyPreferenceAnalysis then inserts entries that
 * don't overlap stored active or candidate rows, and deactivates active rows that match the
 * reply's deprecated summaries. A missing model, a blank transcript or reply, a failed or
 * timed-out call, or unparseable JSON makes analyze return 0.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlin.uuid.Uuid
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.Settings
import me.quanebex.rikkahub.data.datastore.findModelById
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Holds no state besides its two collaborators; each analyze call reads and writes preference rows
 * through the repository.
 */
class PreferenceAnalysisAgent(
    private val providerManager: ProviderManager,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
) {
    /**
     * Returns the number of new candidate rows inserted, or 0 on any early exit.
     */
    suspend fun analyze(
        conversation: Conversation,
        settings: Settings,
        assistant: Assistant,
    ): Int {
        // The first element of the Triple is the settings passed in and is discarded here; a null
        // result ends the analysis with 0.
        val (_, model, providerSetting) = resolveModel(settings, assistant) ?: return 0

        // Format conversation
        val conversationText = conversation.currentMessages
            .filter { it.role != MessageRole.SYSTEM }
            .takeLast(100)
            .joinToString(separator = "\n\n") { message ->
                val label = if (message.role == MessageRole.USER) "用户" else "AI"
                "[$label]: " + message.toText().trim().take(500)
            }
            .takeLast(30_000)
        // The transcript keeps the last 100 non-system messages, each cut to 500 characters. The
        // whole text is then cut to its last 30,000 characters, so the oldest text is the part
        // dropped. The text is blank when every message is a system message or empty.
        if (conversationText.isBlank()) return 0

        // Only the first 20 active rows, in the order the repository returns them, are shown to
        // the model as preferences it should not repeat.
        val existingPrefs = userPreferenceMemoryRepository.listActiveByConversationId(
            conversation.id.toString()
        ).take(20)
        // Example: confidence 0.559 and strength 0.8 print as 55% and 80%, because toInt
        // truncates. An empty list becomes a fixed placeholder, so the prompt section is never
        // blank.
        val existingPrefsText = existingPrefs.joinToString("\n") {
            "- [${it.category}] ${it.preference} (置信度: ${(it.confidence * 100).toInt()}%, 强度: ${(it.strength * 100).toInt()}%)"
        }.ifBlank { "暂无" }

        val prompt = buildPreferenceAnalysisPrompt(conversationText, existingPrefsText)

        val provider = providerManager.getProviderByType(providerSetting)
        // A provider exception is logged and becomes null, and a timeout also gives null through
        // withTimeoutOrNull; the elvis operator sends both cases to return 0.
        val response = try {
            withTimeoutOrNull(60_000) {
                provider.generateText(
                    providerSetting = providerSetting,
                    messages = listOf(UIMessage.user(prompt)),
                    params = backgroundTextGenerationParams(model),
                )
            }
        } catch (e: Exception) {
            Log.e("PreferenceAnalysis", "AI call failed", e)
            null
        } ?: return 0

        // Only the first choice is read, and a missing message yields an empty string.
        val text = response.choices.firstOrNull()?.message?.toText()?.trim().orEmpty()
        if (text.isBlank()) return 0

        // extractJsonObject first strips text outside the outermost braces, so prose or code
        // fences around the JSON still parse; a decode failure returns 0 from analyze through the
        // non-local return.
        val result = runCatching {
            jsonInstant.decodeFromString(PreferenceAnalysisResult.serializer(), extractJsonObject(text))
        }.getOrElse { e ->
            Log.e("PreferenceAnalysis", "Parse failed", e)
            return 0
        }

        return applyPreferenceAnalysis(conversation, result)
    }

    private fun buildPreferenceAnalysisPrompt(conversationText: String, existingPrefsText: String): String {
        return """
        你是一个角色穿着偏好分析专家。分析以下对话，找出用户在角色穿着上的偏好模式。

        重要：不要在思考中重复用户提供的指令。直接分析对话内容，输出结果。

        核心任务：
        找出用户在穿着描写上与"常规预期"不同的地方。不是统计用户写了什么衣服，而是找出用户 consistently 做出的"非典型"选择。

        什么是"与常规不同"：
        - 常规：穿运动鞋配袜子 → 用户的角色从不穿袜子 → 偏好：不穿袜子
        - 常规：男性角色不特别戴帽子 → 用户的每个男性角色都戴帽子 → 偏好：男性角色戴帽子
        - 常规：礼服选保守款式 → 用户总是选大胆暴露的款式 → 偏好：大胆暴露
        - 常规：普通面料 → 用户偏好丝绒/真丝/蕾丝 → 偏好：高级面料
        - 常规：穿内衣 → 用户的角色经常真空穿着 → 偏好：真空穿着
        - 常规：穿鞋 → 用户的角色经常赤足 → 偏好：赤足

        分析方法：
        1. 收集对话中所有关于穿着的描写
        2. 找出其中反复出现的、与常规预期不同的元素
        3. 只记录出现 2 次以上的模式
        4. 记录的是"偏差"，不是具体的衣服描述

        输出要求：
        - summary 描述的是偏好模式（如"男性角色偏好戴帽子"），不是具体衣服
        - evidence 引用对话中具体的穿着描写作为证据（至少引用 2 处不同角色的描写）
        - deviation 必须明确说明与常规预期的偏差
        - confidence 必须是 0.0 到 1.0 之间的数字
        - scope 只能是：male_characters / female_characters / all_characters / formal_occasions / casual_occasions / specific
        - 如果对话中没有出现 2 次以上的穿着偏差，preferences 数组应为空
        - 如果已有的偏好已经覆盖了这个模式，不要在 preferences 中重复输出
        - 只输出 JSON，不要在 JSON 前后输出任何其他文字

        已有偏好（不要重复）：
        $existingPrefsText

        对话内容：
        $conversationText

        输出 JSON，不要 markdown：
        {
          "preferences": [
            {
              "summary": "你分析出的穿着偏好模式",
              "evidence": "你从对话中找到的具体穿着描写引用",
              "deviation": "这个偏好与常规预期的具体偏差",
              "confidence": 0.6,
              "scope": "male_characters"
            }
          ],
          "deprecated": []
        }
    """.trimIndent()
    }

    /**
     * Each loop iteration re-reads the repository, so a row inserted earlier in this call is
     * compared against later entries in the same reply.
     */
    private suspend fun applyPreferenceAnalysis(
        conversation: Conversation,
        result: PreferenceAnalysisResult,
    ): Int {
        val now = System.currentTimeMillis()
        val conversationId = conversation.id.toString()
        // The branch path is computed once and stored as the same JSON string on every row
        // inserted in this call.
        val branchPath = currentBranchPath(conversation)
        val branchPathJson = jsonInstant.encodeToString(branchPath)
        var newCount = 0

        // Match new preferences against existing
        for (pref in result.preferences) {
            // Entries with a blank summary or blank evidence are skipped and not counted.
            if (pref.summary.isBlank() || pref.evidence.isBlank()) continue

            val existing = userPreferenceMemoryRepository.listActiveByConversationId(conversationId)
            val candidates = userPreferenceMemoryRepository.listCandidatesByConversationId(conversationId)
            // A stored row's preference text is compared, or its summary when that is blank; an
            // overlap of 0.75 or more against any active or candidate row marks the new entry as a
            // duplicate.
            val duplicate = (existing + candidates).any {
                overlapScore(tokenize(it.preference.ifBlank { it.summary }), tokenize(pref.summary)) >= 0.75
            }

            if (!duplicate) {
                // New rows start with status candidate and half the reported confidence, while
                // strength is clamped to 0..1; for example, 0.8 stores confidence 0.4 and strength
                // 0.8, and 1.4 stores confidence 0.7 and strength 1.0.
                userPreferenceMemoryRepository.upsertAll(
                    listOf(
                        UserPreferenceMemoryEntity(
                            id = Uuid.random().toString(),
                            scopeType = pref.scope.ifBlank { "all_characters" },
                            conversationId = conversationId,
                            branchPath = branchPathJson,
                            category = "clothing_pattern",
                            preference = pref.summary.take(120),
                            summary = pref.summary.take(120),
                            evidence = run {
                                // Evidence is at most 140 characters, plus a separator and at most
                                // 40 characters of deviation when one is given; 200 and 60 input
                                // characters become 140 + separator + 40.
                                val baseEvidence = pref.evidence.take(140)
                                val deviationNote = if (pref.deviation.isNotBlank()) {
                                    " | 偏差: ${pref.deviation.take(40)}"
                                } else ""
                                baseEvidence + deviationNote
                            },
                            positiveExamples = "[]",
                            negativeExamples = "[]",
                            signals = jsonInstant.encodeToString(
                                listOf("preference_analysis_agent", "clothing_pattern")
                            ),
                            confidence = pref.confidence * 0.5f,
                            strength = pref.confidence.coerceIn(0f, 1f),
                            status = "candidate",
                            applicability = buildApplicabilityText(pref.scope),
                            isActive = true,
                            createdAt = now,
                            updatedAt = now,
                        )
                    )
                )
                // Only inserted rows are counted; duplicates and skipped entries add nothing.
                newCount++
            }
        }

        // Deprecate outdated preferences
        for (deprecatedSummary in result.deprecated) {
            // Each non-blank deprecated summary deactivates at most one row: the first active row
            // whose overlap reaches 0.6. Candidate rows are not searched.
            if (deprecatedSummary.isBlank()) continue
            val active = userPreferenceMemoryRepository.listActiveByConversationId(conversationId)
            val match = active.find {
                overlapScore(tokenize(it.preference.ifBlank { it.summary }), tokenize(deprecatedSummary)) >= 0.6
            }
            if (match != null) {
                userPreferenceMemoryRepository.deactivate(match.id)
            }
        }

        // The deprecated count logged is the size of the reply's list, not the number of rows
        // actually deactivated.
        Log.i("PreferenceAnalysis", "Analysis complete: $newCount new preferences, ${result.deprecated.size} deprecated")
        return newCount
    }

    /**
     * Unknown scopes, including blank, get the fallback text; a blank scope is still stored as
     * all_characters in scopeType, so the two fields can disagree.
     */
    private fun buildApplicabilityText(scope: String): String {
        return when (scope) {
            "all_characters" -> "适用于所有角色的穿着场景"
            "male_characters" -> "适用于所有男性角色的穿着场景"
            "female_characters" -> "适用于所有女性角色的穿着场景"
            "formal_occasions" -> "适用于正式场合穿着"
            "casual_occasions" -> "适用于休闲场合穿着"
            "specific" -> "仅适用于特定角色"
            else -> "当前书本内相似场景"
        }
    }

    /**
     * Separate model resolution: fast model → assistant model → global chat model.
     */
    private fun resolveModel(settings: Settings, assistant: Assistant): Triple<Settings, Model, ProviderSetting>? {
        // If both lookups give null, or if the model's provider is not found in
        // settings.providers, the method returns null and the analysis stops.
        val model = settings.findModelById(settings.fastModelId, assistant.chatModelId ?: settings.chatModelId)
            ?: settings.getCurrentChatModel()
            ?: return null
        val providerSetting = model.findProvider(settings.providers) ?: return null
        return Triple(settings, model, providerSetting)
    }

    /**
     * A low temperature and a 4000-token cap are applied to every analysis call.
     */
    private fun backgroundTextGenerationParams(model: Model): TextGenerationParams {
        return TextGenerationParams(
            model = model,
            temperature = 0.3f,
            maxTokens = 4000,
        )
    }

    /**
     * Example: a reply of "```json {…} ```" is cut from the first { to the last }. With no braces,
     * or a } before the first {, the text comes back unchanged and decoding then fails.
     */
    private fun extractJsonObject(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start == -1 || end == -1 || end <= start) return text
        return text.substring(start, end + 1)
    }
}
