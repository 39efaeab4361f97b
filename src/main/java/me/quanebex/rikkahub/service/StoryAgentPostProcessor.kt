/*
 * Turns story agent output into text the app can use. It builds a guidance note for the planner
 * from a ready clarification status and the user's answer, capped at 900 characters. It reduces
 * raw action suggestions to at most three lines, topping them up with fallbacks drawn from the
 * planner output. It cuts a generated conversation title down to its first nonblank line, at most
 * 16 characters. Suggestions pass through one line cleaner and then several word filters, and no
 * state is shared between calls.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.StoryPlannerOutput

internal fun buildClarificationGuidanceForPlanner(
    status: ProfileClarificationStatus.QuestionReady,
    answer: String,
): String {
    val normalizedAnswer = answer.trim()
    // Only the first three questions are listed, numbered from 1.
    val questionLines = status.questions
        .take(3)
        .mapIndexed { index, question ->
            buildString {
                append("${index + 1}. ")
                append(question.title.trim().ifBlank { "" })
                question.description.trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { append("").append(it) }
            }
        }
    // The closing instruction is appended last, so the 900-character cap cuts it first when a long
    // answer or reason fills the text.
    return buildString {
        appendLine("澄清 Agent 已向用户确认本轮推进方向。")
        if (status.reason.isNotBlank()) {
            appendLine(status.reason.trim())
        }
        appendLine("${status.question.source}")
        appendLine("${status.question.level}")
        // The note leaves entering careful mode to the user's answer instead of forcing it.
        if (status.suggestCarefulMode) {
            appendLine("系统建议：考虑谨慎推进，但是否进入以用户回答为准。")
        }
        if (questionLines.isNotEmpty()) {
            appendLine("已提出的问题：")
            questionLines.forEach { appendLine("- $it") }
        }
        appendLine(normalizedAnswer.ifBlank { "" })
        append("Planner 必须把以上回答当作本轮优先软硬约束；若涉及台词、动作、心理、服装、关系或节奏，不得只概括其含义。")
    }.trim().take(900)
}

internal fun normalizeStoryActionSuggestions(
    rawSuggestions: List<String>,
    storyPlannerOutput: StoryPlannerOutput?,
): List<String> {
    // A raw entry holding several lines becomes several separate candidates.
    val lines = rawSuggestions.flatMap { it.lines() }
    // The weak-suggestion filter runs only when planner output is present. Duplicates are removed
    // before the cap, so five lines with two repeats still yield three.
    val cleaned = lines.mapNotNull(::cleanStorySuggestionLine)
        .filterNot(::isFreeInputLine)
        .filterNot(::isSecondPersonSuggestion)
        .filterNot { suggestion ->
            storyPlannerOutput?.let { isWeakStorySuggestion(suggestion) } == true
        }
        .distinct()
        .take(3)

    // The fallbacks go through the cleaner and the free-input and second-person filters again, but
    // not the weak filter. Blank fallbacks are dropped, so the result can still hold fewer than
    // three items.
    return if (cleaned.size >= 3) {
        cleaned
    } else {
        (cleaned + buildDramaticFallbackSuggestions(storyPlannerOutput))
            .mapNotNull(::cleanStorySuggestionLine)
            .filterNot(::isFreeInputLine)
            .filterNot(::isSecondPersonSuggestion)
            .distinct()
            .take(3)
    }
}

internal fun buildDramaticFallbackSuggestions(storyPlannerOutput: StoryPlannerOutput?): List<String> {
    // Without planner output, three fixed prompts are returned: push the topic on, probe a hidden
    // detail, or hold back and observe.
    if (storyPlannerOutput == null) {
        return listOf(
            "继续推进当前话题，让场面出现一个明确变化",
            "追问关键细节，确认对方真正隐瞒了什么",
            "暂缓行动，先观察局势中最不对劲的地方",
        )
    }
    val dramaticQuestion = storyPlannerOutput.dramaticQuestion
        .compactStoryAgentText(42)
    val dramaticAction = storyPlannerOutput.requiredDramaticAction
        .compactStoryAgentText(42)
    val endingBeat = storyPlannerOutput.endingBeat
        .compactStoryAgentText(42)
    // Characters are searched before items, and the first nonblank trimmed name wins. If none is
    // found the value is empty.
    val focusName = (storyPlannerOutput.focusCharacters + storyPlannerOutput.focusItems)
        .firstNotNullOfOrNull { it.trim().takeIf(String::isNotBlank) }
        .orEmpty()
    // Entries come in the order action, question, ending beat. A blank entry is dropped later by
    // the cleaner.
    return listOf(
        dramaticAction.ifBlank { if (focusName.isNotBlank()) focusName else "" },
        dramaticQuestion.ifBlank { if (focusName.isNotBlank()) focusName else "" },
        endingBeat.ifBlank { if (storyPlannerOutput.forbiddenDrift.isNotEmpty()) "" else "" },
    )
}

internal fun sanitizeGeneratedConversationTitle(rawTitle: String): String {
    val firstLine = rawTitle.lineSequence()
        .map(String::trim)
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    return firstLine
        .removePrefix("").removePrefix("").removePrefix("").removePrefix("")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .trim()
        .replace(Regex(""), "")
        .trim()
        .replace(Regex(""), "")
        .trim()
        .take(16)
}

/**
 * Returning null lets mapNotNull drop empty lines. The option regex removes a label such as
 * "选项2：", turning "选项2：追问" into "追问".
 */
private fun cleanStorySuggestionLine(line: String): String? {
    return line.trim()
        .removePrefix("-")
        .removePrefix("")
        .replace(Regex(""), "")
        .replace(Regex("^选项[一二三四1234][:：、\\s]*"), "")
        .trim()
        .trim()
        .takeIf(String::isNotBlank)
}

private fun isFreeInputLine(line: String): Boolean {
    val normalized = line.trim()
    return normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("")
}

private fun isWeakStorySuggestion(line: String): Boolean {
    val normalized = line.trim()
    // Any line of four characters or fewer counts as weak, for example "继续".
    if (normalized.length <= 4) return true
    val genericExact = setOf(
        "", "", "", "", "", "",
    )
    if (normalized in genericExact) return true
    if (normalized.length <= 8 && listOf("", "", "", "", "").any { normalized.contains(it) }) {
        return true
    }
    return false
}

/**
 * The regex matches 你 at the start or after punctuation or whitespace, when it is followed by a
 * verb such as 先. For example, "然后，你先离开" is rejected.
 */
private fun isSecondPersonSuggestion(line: String): Boolean {
    val normalized = line.trim()
    return normalized.startsWithMarker("") ||
        normalized.startsWithMarker("") ||
        normalized.startsWithMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        normalized.containsMarker("") ||
        Regex("(^|[，。；：、\\s])你(可以|先|再|要|把|向|对|与|从|在|去|来|继续|选择)").containsMatchIn(normalized)
}

/**
 * Nonblank trimmed lines are joined with spaces. Past the limit, only limit - 1 characters are
 * kept, so 50 characters at limit 42 keep 41.
 */
private fun String.compactStoryAgentText(limit: Int): String {
    val compact = lineSequence()
        .map(String::trim)
        .filter(String::isNotBlank)
        .joinToString(" ")
        .replace(Regex(""), " ")
        .trim()
    return if (compact.length <= limit) compact else compact.take(limit - 1) + ""
}

// A blank marker matches nothing, so it drops no suggestion.
private fun String.containsMarker(marker: String): Boolean = marker.isNotEmpty() && contains(marker)

private fun String.startsWithMarker(marker: String): Boolean = marker.isNotEmpty() && startsWith(marker)
