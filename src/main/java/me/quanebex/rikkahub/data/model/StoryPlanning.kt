/*
 * Builds the Chinese prompt text that steers the story writer from planner data. isMeaningful
 * checks whether a StoryPlannerOutput holds any content, and toPromptBlock renders that output as
 * fixed rules followed by only the filled fields. clarificationPromptBlock renders a
 * StoryPlannerInput's intent constraint, confirmed clarification and careful-pacing settings. Both
 * builders trim their result, so trailing newlines are dropped. clarificationPromptBlock can
 * return an empty string, but toPromptBlock always returns at least its rules and the scene and
 * viewpoint flags.
 */
package me.quanebex.rikkahub.data.model

/**
 * True once any listed text field is non-blank or any list is non-empty. sceneShift and
 * viewpointShift are not checked, so an output that sets only those flags counts as not
 * meaningful.
 */
fun StoryPlannerOutput.isMeaningful(): Boolean {
    return focusCharacters.isNotEmpty() ||
        focusItems.isNotEmpty() ||
        dramaticQuestion.isNotBlank() ||
        requiredDramaticAction.isNotBlank() ||
        mustIncludeLines.isNotEmpty() ||
        mustKeepFacts.isNotEmpty() ||
        recalledMemories.isNotEmpty() ||
        storyOutline.isNotEmpty() ||
        endingBeat.isNotBlank() ||
        forbiddenDrift.isNotEmpty() ||
        writingGoal.isNotBlank() ||
        inputReading.isNotBlank() ||
        narrativeFunction.isNotBlank() ||
        expansionStrategy.isNotBlank() ||
        narrativeValue.isNotBlank() ||
        detailBudget.isNotBlank() ||
        contextSummary.isNotBlank() ||
        activeRelationships.isNotBlank() ||
        recentKeyEvents.isNotBlank() ||
        userFocus.isNotBlank() ||
        chapterDirection.isNotBlank() ||
        keyCharacters.isNotEmpty()
}

fun StoryPlannerOutput.toPromptBlock(): String {
    return buildString {
        // The header and the rules down to the flag lines are written unconditionally, so the
        // block is never empty.
        appendLine("本轮写作执行合同（必须执行，低于硬事实规则，高于风格和事实素材）：")
        appendLine("- 用户本轮输入是正文的主文本源；本合同的所有条目都服务于把用户输入写好，而不是绕开用户输入。")
        appendLine("- 事实层、角色卡、世界书只能用于保持连续性，不能替代本合同成为正文主体。")
        appendLine("- 正文必须完成本轮叙事功能；叙事价值可以是事件推进、蓄力、揭示、转折或回响，不等同于机械赶剧情。")
        appendLine("- 用户输入若是剧情缩略稿，必须把它扩写成完整文学场面，而不是只把缩略稿当成命令清单。")
        appendLine("- 状态细节只写与本轮叙事功能直接相关的少数关键点，禁止围绕微动作、光影、声响等无关细节反复铺陈。")
        appendLine("- 正文必须承接“本轮结尾落点”，让读者看到余韵、压力、信息、关系变化或下一步选择前夜。")
        appendLine("- 如果必须原样写入内容非空，必须把它落入正文中的台词、动作或叙述句。")
        appendLine("- 如果用户输入是代角色发言或必须写入内容，正文要从当前场景自然写到这句话发生，不能从这句话之后续写。")
        appendLine("- 禁止把以下条目逐条复述成设定说明；它们是写作控制卡，不是正文模板。")
        // Both flags are always rendered as yes or no, unlike the text fields below, which are
        // skipped when blank.
        appendLine("- 是否切场景：${if (sceneShift) "是" else "否"}")
        appendLine("- 是否切视角：${if (viewpointShift) "是" else "否"}")
        // Each single-value field adds a labelled line only when non-blank, so unset fields leave
        // no empty label behind.
        if (inputReading.isNotBlank()) appendLine("- 用户输入解读：$inputReading")
        if (narrativeFunction.isNotBlank()) appendLine("- 本轮叙事功能：$narrativeFunction")
        if (expansionStrategy.isNotBlank()) appendLine("- 缩略稿扩写策略：$expansionStrategy")
        if (narrativeValue.isNotBlank()) appendLine("- 本轮叙事价值：$narrativeValue")
        if (detailBudget.isNotBlank()) appendLine("- 细节预算：$detailBudget")
        if (dramaticQuestion.isNotBlank()) appendLine("- 本轮核心戏剧问题：$dramaticQuestion")
        if (focusCharacters.isNotEmpty()) {
            // List entries are joined on one line with the Chinese enumeration comma, for example
            // ["A", "B"] becomes "A、B".
            appendLine("- 聚焦角色：${focusCharacters.joinToString("、")}")
        }
        if (focusItems.isNotEmpty()) {
            appendLine("- 关键物品：${focusItems.joinToString("、")}")
        }
        if (requiredDramaticAction.isNotBlank()) {
            appendLine("- 本轮必须完成的叙事动作：$requiredDramaticAction")
        }
        if (mustIncludeLines.isNotEmpty()) {
            // Each required line gets its own indented bullet so the text reaches the writer
            // verbatim, as the rule above demands.
            appendLine("- 必须原样写进正文的内容：")
            mustIncludeLines.forEach { appendLine("  - $it") }
        }
        if (mustKeepFacts.isNotEmpty()) {
            appendLine("- 必须保持连续的事实：")
            mustKeepFacts.forEach { appendLine("  - $it") }
        }
        if (recalledMemories.isNotEmpty()) {
            appendLine("- 本轮需要参考的前情：")
            recalledMemories.forEach { appendLine("  - $it") }
        }
        if (storyOutline.isNotEmpty()) {
            appendLine("- 本轮推进提纲：")
            // Outline items are numbered from 1 in list order, so three items render as 1., 2. and
            // 3.
            storyOutline.forEachIndexed { index, item ->
                appendLine("  ${index + 1}. $item")
            }
        }
        if (endingBeat.isNotBlank()) {
            appendLine("- 本轮结尾落点：$endingBeat")
        }
        if (forbiddenDrift.isNotEmpty()) {
            appendLine("- 禁止漂移：")
            forbiddenDrift.forEach { appendLine("  - $it") }
        }
        if (writingGoal.isNotBlank()) {
            appendLine("- 写作目标：$writingGoal")
        }
    }.trim()
}

fun StoryPlannerInput.clarificationPromptBlock(): String {
    return buildString {
        // Intent details appear only for kinds other than ActionInstruction; a plain action
        // instruction adds nothing here, even if it carries a speaker or lines.
        if (inputConstraint.kind != StoryUserIntentKind.ActionInstruction) {
            // The kind is inserted through string interpolation, so its toString() form appears in
            // the prompt.
            appendLine("- 当前输入语义：${inputConstraint.kind}")
            inputConstraint.speaker.takeIf { it.isNotBlank() }?.let {
                appendLine("- 指定说话角色：$it")
            }
            if (inputConstraint.mustIncludeLines.isNotEmpty()) {
                appendLine("- 以下内容必须原样写进正文，不能只概括其含义：")
                inputConstraint.mustIncludeLines.forEach { appendLine("  - $it") }
                // This comes after the lines so the writer leads up to them from the current scene
                // instead of continuing past them.
                appendLine("- 写作必须从当前场景开始，把这些内容自然包含进去；不要默认这些内容已经发生并接着往后写。")
            }
            inputConstraint.note.takeIf { it.isNotBlank() }?.let {
                appendLine("- 额外说明：$it")
            }
        }
        // Guidance is added whenever non-blank, whatever the intent kind.
        if (clarificationGuidance.isNotBlank()) {
            appendLine("- 已确认澄清指引：$clarificationGuidance")
        }
        // Normal pacing adds nothing; only Careful appends the granularity and restraint lines.
        if (pacingMode == StoryPacingMode.Careful) {
            appendLine("- 当前推进模式：谨慎推进")
            appendLine(
                "- 控制粒度：${
                    when (carefulGranularity) {
                        CarefulPacingGranularity.Direction -> "控制每段大方向"
                        CarefulPacingGranularity.Dialogue -> "控制每个角色发言"
                        CarefulPacingGranularity.Action -> "控制每个动作"
                        CarefulPacingGranularity.Psychology -> "控制心理变化"
                        CarefulPacingGranularity.OutfitAndState -> "控制服装/状态变化"
                        CarefulPacingGranularity.Custom -> "自定义"
                    }
                }"
            )
            // The custom rule is shown whenever non-blank, even when the granularity is not
            // Custom.
            if (customCarefulRule.isNotBlank()) {
                appendLine("- 自定义谨慎规则：$customCarefulRule")
            }
            // The stop-point instruction always closes the careful block, after any custom rule.
            appendLine("- 本轮不要大跨度推进；把剧情停在适合用户继续引导的位置。")
        }
    }.trim()
}
