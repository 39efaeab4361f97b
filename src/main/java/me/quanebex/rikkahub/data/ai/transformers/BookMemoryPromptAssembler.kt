/*
 * Turns an optional story memory context into soft guidance text with up to three sections:
 * chapter direction, user profile and recent tendencies. Each section is added only when it has
 * content, and sections are separated by a blank line; the result is null when the context is null
 * or every section is empty.
 */
package me.quanebex.rikkahub.data.ai.transformers

import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext

object BookMemoryPromptAssembler {

    fun buildGuidanceFacts(context: StoryMemoryPromptContext?): String? {
        if (context == null) return null
        val parts = mutableListOf<String>()

        val intent = context.chapterIntent
        if (intent != null) {
            val lines = mutableListOf<String>()
            intent.shortGoal.takeIf { it.isNotBlank() }?.let {
                lines += "短期目标：${compactFactText(it, 180)}"
            }
            // These three fields hold JSON string arrays; a malformed or empty array decodes to an
            // empty list, so its line is skipped.
            decodeJsonList(intent.requiredBeats).takeIf { it.isNotEmpty() }?.let {
                lines += "必经点：${it.joinToString("；") { item -> compactFactText(item, 80) }}"
            }
            decodeJsonList(intent.blockedDecisions).takeIf { it.isNotEmpty() }?.let {
                lines += "关键决策限制：${it.joinToString("；") { item -> compactFactText(item, 80) }}"
            }
            intent.pacingState.takeIf { it.isNotBlank() }?.let {
                lines += "节奏：${compactFactText(it, 120)}"
            }
            decodeJsonList(intent.openQuestions).takeIf { it.isNotEmpty() }?.let {
                lines += "待确认：${it.joinToString("；") { item -> compactFactText(item, 80) }}"
            }
            // The header is added only when at least one line was produced, so an intent whose
            // fields are all blank adds nothing.
            if (lines.isNotEmpty()) {
                parts += "当前章节方向：\n" + lines.joinToString("\n")
            }
        }

        // chapter_goal entries are dropped, and the sort is stable, so [likes A, tone B, dislikes
        // C] becomes [tone B, likes A, dislikes C] before at most five are kept.
        context.userPreferences.takeIf { it.isNotEmpty() }?.let { prefs ->
            // Categories other than likes/dislikes are listed first
            val sorted = prefs
                .filter { it.category != "chapter_goal" }
                .sortedByDescending { if (it.category !in listOf("likes", "dislikes")) 1 else 0 }
                .take(5)

            if (sorted.isNotEmpty()) {
                parts += "用户画像（软约束）：\n" + sorted.joinToString("\n") { pref ->
                    val category = pref.category.takeIf { it.isNotBlank() }
                        ?: pref.preferenceType.takeIf { it.isNotBlank() }
                        ?: "偏好"
                    // If preference is blank, the summary is used as is, even when it is also
                    // blank.
                    val value = pref.preference.takeIf { it.isNotBlank() } ?: pref.summary
                    val applicability = pref.applicability
                        .takeIf { it.isNotBlank() }
                        ?.let { "；适用：${compactFactText(it, 80)}" } ?: ""
                    "- [$category] ${compactFactText(value, 120)}$applicability"
                }
            }
        }

        context.shortTermSignals.takeIf { it.isNotEmpty() }?.let { signals ->
            parts += "近期用户倾向（临时软约束）：\n" + signals.take(4).joinToString("\n") { signal ->
                "- ${compactFactText(signal, 80)}"
            }
        }

        return parts.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }
}
