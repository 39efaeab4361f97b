/*
 * Assembles the story-mode system prompt from an assistant's settings, its selected mode
 * injections and lorebooks, character cards, stored scene memory and an optional planner result.
 * buildStoryPromptSections first works out which injections, lorebook entries and character cards
 * are active for the recent conversation. It then emits fixed-priority sections, drops those with
 * blank content and sorts the rest from highest to lowest priority; serializeStoryPromptSections
 * turns that list into tagged text. Scene facts come only from structured scene state and are
 * pruned when they name known characters the current turns do not support. Free text placed in
 * sections is mostly passed through compactFactText, which flattens whitespace and caps length.
 */
package me.quanebex.rikkahub.data.ai.transformers

import java.util.Locale
import kotlin.uuid.Uuid
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.Lorebook
import me.quanebex.rikkahub.data.model.LorebookFact
import me.quanebex.rikkahub.data.model.PromptInjection.ModeInjection
import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext
import me.quanebex.rikkahub.data.model.StoryPlannerOutput
import me.quanebex.rikkahub.data.model.StoryPromptBuildResult
import me.quanebex.rikkahub.data.model.StoryPromptSection
import me.quanebex.rikkahub.data.model.StoryPromptSectionType
import me.quanebex.rikkahub.data.model.extractContextForMatching
import me.quanebex.rikkahub.data.model.isMeaningful
import me.quanebex.rikkahub.data.model.isTriggered
import me.quanebex.rikkahub.data.model.resolveStoryEnginePrompt
import me.quanebex.rikkahub.data.model.storyPromptProfile
import me.quanebex.rikkahub.data.model.toPromptBlock
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Builds the separate story prompt sections, ordered by descending priority.
 */
fun buildStoryPromptSections(
    messages: List<UIMessage>,
    assistant: Assistant,
    modeInjections: List<ModeInjection>,
    lorebooks: List<Lorebook>,
    conversationModeInjectionIds: Set<Uuid> = emptySet(),
    conversationLorebookIds: Set<Uuid> = emptySet(),
    dynamicPromptStates: Map<String, String> = emptyMap(),
    characterCards: List<CharacterCard> = emptyList(),
    conversationSystemPrompt: String? = null,
    storyMemoryContext: StoryMemoryPromptContext? = null,
    storyPlannerOutput: StoryPlannerOutput? = null,
): StoryPromptBuildResult {
    // The profile decides legacy mode and supplies the output protocol and default style rules
    // used below.
    val profile = assistant.storyPromptProfile()
    // System messages are excluded so lorebook triggers and character detection scan only
    // non-system turns.
    val conversationMessages = messages.filterNot { it.role == MessageRole.SYSTEM }
    val activeModeInjections = resolveActiveModeInjections(
        assistant = assistant,
        modeInjections = modeInjections,
        conversationModeInjectionIds = conversationModeInjectionIds,
    )
    val activeLorebookFacts = resolveActiveLorebookFacts(
        assistant = assistant,
        lorebooks = lorebooks,
        messages = conversationMessages,
        conversationLorebookIds = conversationLorebookIds,
        dynamicPromptStates = dynamicPromptStates,
    )
    val activeCharacterCards = resolveActiveCharacterCards(
        messages = conversationMessages,
        characterCards = characterCards,
        storyMemoryContext = storyMemoryContext,
    )

    // Legacy mode emits no sections, but the resolved character cards and lorebook facts are still
    // returned.
    if (profile.legacyMode) {
        return StoryPromptBuildResult(
            profile = profile,
            sections = emptyList(),
            activeCharacterCards = activeCharacterCards,
            activeLorebookFacts = activeLorebookFacts,
        )
    }

    // Priorities are fixed per section type, from 700 for engine rules down to 100 for lorebook
    // facts. Insertion order already matches, and the final sort makes that order explicit.
    val sections = mutableListOf<StoryPromptSection>()

    // 1. Engine rules (highest priority)
    sections += StoryPromptSection(
        sectionType = StoryPromptSectionType.EngineRules,
        title = "story_engine_rules",
        content = resolveStoryEnginePrompt(assistant, conversationSystemPrompt),
        priority = 700,
    )

    // 2. Structured tool instructions
    sections += StoryPromptSection(
        sectionType = StoryPromptSectionType.ToolInstructions,
        title = "tool_instructions",
        content = buildToolInstructions(),
        priority = 650,
    )

    // 3. Output protocol
    sections += StoryPromptSection(
        sectionType = StoryPromptSectionType.OutputProtocol,
        title = "output_protocol",
        content = profile.outputProtocol,
        priority = 600,
    )

    // 3.5 Story planner output
    if (storyPlannerOutput != null && storyPlannerOutput.isMeaningful()) {
        // Added only when a planner result exists and reports itself meaningful; at 550 it sits
        // between the output protocol (600) and mode overlays (500).
        sections += StoryPromptSection(
            sectionType = StoryPromptSectionType.StoryPlan,
            title = "story_plan",
            content = storyPlannerOutput.toPromptBlock(),
            priority = 550,
        )
    }

    // 4. Mode overlays
    if (activeModeInjections.isNotEmpty()) {
        sections += StoryPromptSection(
            sectionType = StoryPromptSectionType.ModeOverlay,
            title = "mode_overlay",
            content = buildModeOverlayContent(activeModeInjections),
            priority = 500,
        )
    }

    // 5. Style rules
    sections += StoryPromptSection(
        sectionType = StoryPromptSectionType.StyleRules,
        title = "style_rules",
        content = profile.defaultStyleRules,
        priority = 400,
    )

    // 6. Scene facts
    buildSceneFactsContent(
        messages = conversationMessages,
        characterCards = characterCards,
        activeCharacterCards = activeCharacterCards,
        activeLorebookFacts = activeLorebookFacts,
        storyMemoryContext = storyMemoryContext,
    )?.let { sceneFacts ->
        sections += StoryPromptSection(
            sectionType = StoryPromptSectionType.SceneFacts,
            title = "scene_facts",
            content = sceneFacts,
            priority = 300,
        )
    }

    // 7. Active characters
    if (activeCharacterCards.isNotEmpty()) {
        sections += StoryPromptSection(
            sectionType = StoryPromptSectionType.ActiveCharacters,
            title = "active_characters",
            content = buildActiveCharacterContent(
                characterCards = activeCharacterCards,
                storyMemoryContext = storyMemoryContext,
            ),
            priority = 200,
        )
    }

    // 8. Lorebook / world facts
    if (activeLorebookFacts.isNotEmpty()) {
        sections += StoryPromptSection(
            sectionType = StoryPromptSectionType.LorebookFacts,
            title = "lorebook_facts",
            content = buildLorebookFactsContent(activeLorebookFacts),
            priority = 100,
        )
    }

    // Sections with blank content, such as an empty engine prompt or empty style rules, are
    // removed before sorting. sortedByDescending is stable, so equal priorities would keep
    // insertion order.
    return StoryPromptBuildResult(
        profile = profile,
        sections = sections
            .filter { it.content.isNotBlank() }
            .sortedByDescending { it.priority },
        activeCharacterCards = activeCharacterCards,
        activeLorebookFacts = activeLorebookFacts,
    )
}

/**
 * Fixed instruction text that names the four lookup tools and tells the model to check scene and
 * character state through them before writing prose.
 */
private fun buildToolInstructions(): String {
    return buildString {
        append("【工具使用规则】\n")
        append("你有以下查询工具可用于获取故事背景信息：\n")
        append("- lookup_character: 查询角色的当前衣着、心理、物理状态\n")
        append("- lookup_relationships: 查询角色之间的关系\n")
        append("- lookup_events: 按关键词或角色查询历史事件\n")
        append("- lookup_scene: 查询当前场景状态、章节方向和用户偏好\n\n")
        append("调用规则：\n")
        append("- 在开始写正文之前，先用 lookup_scene 确认当前场景状态\n")
        append("- 对故事中出现的每个角色，用 lookup_character 确认其当前状态\n")
        append("- 基于工具返回的真实状态来写作，不要凭记忆假设角色的状态\n")
        append("- 如果用户提到了新的角色或场景变化，先调工具确认再写")
    }
}

/**
 * Renders each section with its title as an opening and closing tag around the trimmed content,
 * with a blank line between sections. For example, a style_rules section becomes <style_rules>,
 * its text, then </style_rules> on separate lines. Engine rules are left out unless
 * includeEngineRules is true.
 */
fun serializeStoryPromptSections(
    sections: List<StoryPromptSection>,
    includeEngineRules: Boolean = false,
): String {
    return sections
        .filter { includeEngineRules || it.sectionType != StoryPromptSectionType.EngineRules }
        .joinToString(separator = "\n\n") { section ->
            "<${section.title}>\n${section.content.trim()}\n</${section.title}>"
        }
}

/**
 * When the assistant allows per-conversation injection, the conversation's id set replaces the
 * assistant's own list entirely, so an empty conversation set activates nothing. Only enabled
 * injections in the chosen set are kept, highest priority first.
 */
private fun resolveActiveModeInjections(
    assistant: Assistant,
    modeInjections: List<ModeInjection>,
    conversationModeInjectionIds: Set<Uuid>,
): List<ModeInjection> {
    val targetIds = if (assistant.allowConversationPromptInjection) {
        conversationModeInjectionIds
    } else {
        assistant.modeInjectionIds
    }

    return modeInjections
        .filter { modeInjection ->
            modeInjection.enabled && modeInjection.id in targetIds
        }
        .sortedByDescending { it.priority }
}

/**
 * Uses the same id-source switch as mode injections. It then keeps each entry of an enabled,
 * selected lorebook whose trigger matches the messages within that entry's own scan depth.
 */
private fun resolveActiveLorebookFacts(
    assistant: Assistant,
    lorebooks: List<Lorebook>,
    messages: List<UIMessage>,
    conversationLorebookIds: Set<Uuid>,
    dynamicPromptStates: Map<String, String>,
): List<LorebookFact> {
    val targetLorebookIds = if (assistant.allowConversationPromptInjection) {
        conversationLorebookIds
    } else {
        assistant.lorebookIds
    }

    return lorebooks
        .filter { lorebook -> lorebook.enabled && lorebook.id in targetLorebookIds }
        .flatMap { lorebook ->
            lorebook.entries
                .filter { entry ->
                    isTriggered(entry, extractContextForMatching(messages, entry.scanDepth))
                }
                .mapNotNull { entry ->
                    val dynamicContent = dynamicPromptStates[entry.id.toString()]
                    // Stored dynamic text, keyed by the entry id string, replaces the static
                    // content only when the entry is marked dynamic and the stored text is not
                    // blank.
                    val content = when {
                        dynamicContent != null && entry.dynamic && dynamicContent.isNotBlank() -> dynamicContent
                        else -> entry.content
                    }

                    // Entries whose chosen content is blank produce no fact. The others get
                    // placeholder names when unnamed and have their content capped at 320
                    // characters.
                    if (content.isBlank()) {
                        null
                    } else {
                        LorebookFact(
                            lorebookName = lorebook.name.ifBlank { "Unnamed Lorebook" },
                            entryName = entry.name.ifBlank { "Unnamed Fact" },
                            content = content.compactFactText(maxChars = 320),
                        )
                    }
                }
        }
}

/**
 * Keeps each enabled card for which any reliable trigger (name, alias or keyword) occurs
 * case-insensitively in the card's scan window. When that window is blank, the last eight messages
 * are scanned instead.
 */
private fun resolveActiveCharacterCards(
    messages: List<UIMessage>,
    characterCards: List<CharacterCard>,
    storyMemoryContext: StoryMemoryPromptContext? = null,
): List<CharacterCard> {
    val recentContext = messages.takeLast(8).joinToString(separator = "\n") { it.toText() }

    // Extract character names from story memory scene state
    val sceneCharacterNames = storyMemoryContext?.sceneState?.presentCharacterNames
        ?.takeIf { it.isNotBlank() && it != "[]" }
        ?.let {
            // Malformed scene JSON decodes to an empty list instead of throwing. Each name then
            // loses any parenthetical part in ASCII or full-width brackets and is lowercased with
            // the root locale, so 'Alice (maid)' becomes 'alice'.
            runCatching {
                jsonInstant.decodeFromString<List<String>>(it)
            }.getOrDefault(emptyList())
        }
        ?.map { raw ->
            raw.trim()
                .replace(Regex("[（(][^）)]*[）)]"), "")
                .trim()
                .lowercase(Locale.ROOT)
        }
        ?.filter { it.isNotBlank() }
        ?.toSet()
        .orEmpty()

    return characterCards.filter { card ->
        if (!card.enabled) return@filter false
        val scanText = extractContextForMatching(messages, card.scanDepth)
            .ifBlank { recentContext }
        // Triggers are trimmed before filtering, and distinct removes repeats such as an alias
        // equal to the card name.
        val triggerTexts = (listOf(card.name) + card.aliases + card.keywords)
            .map { it.trim() }
        val reliableTriggerTexts = triggerTexts
            .filter { isReliableCharacterTrigger(it, card.name) }
            .distinct()

        val keywordMatched = reliableTriggerTexts.any { trigger ->
            scanText.contains(trigger, ignoreCase = true)
        }

        // A name listed in the stored scene state still needs a trigger
        // in the current context to count as present.
        val normalizedName = card.name.trim().lowercase(Locale.ROOT)
        val sceneMatched = normalizedName in sceneCharacterNames && reliableTriggerTexts.any { trigger ->
            scanText.contains(trigger, ignoreCase = true)
        }

        keywordMatched || sceneMatched
    }
}

/**
 * The card's own name counts as reliable at two or more characters, even if it is one of the
 * listed generic words. Any other trigger must be at least two characters long and not one of a
 * fixed set of pronouns and titles, so a one-character alias never matches.
 */
private fun isReliableCharacterTrigger(trigger: String, cardName: String): Boolean {
    val normalized = trigger.trim()
    if (normalized.isBlank()) return false
    if (normalized == cardName.trim()) return normalized.length >= 2
    if (normalized.length < 2) return false
    return normalized !in setOf("她", "他", "它", "你", "我", "我们", "他们", "她们", "这个", "那个", "小姐", "先生", "女士")
}

/**
 * Each active injection becomes a heading line with its name, or a fallback label when the name is
 * blank, followed by its content flattened to at most 320 characters. Injections are separated by
 * blank lines and keep the priority order from resolveActiveModeInjections.
 */
private fun buildModeOverlayContent(modeInjections: List<ModeInjection>): String {
    return modeInjections.joinToString(separator = "\n\n") { injection ->
        buildString {
            append("[模式] ${injection.name.ifBlank { "未命名模式" }}").append('\n')
            append(injection.content.compactFactText(maxChars = 320))
        }
    }
}

/**
 * Returns null when no fact survives, which makes the caller skip the scene_facts section. Facts
 * are emitted one per line in the order time, location, present characters, situation and physical
 * state, each with its own length cap.
 */
private fun buildSceneFactsContent(
    messages: List<UIMessage>,
    characterCards: List<CharacterCard>,
    activeCharacterCards: List<CharacterCard>,
    activeLorebookFacts: List<LorebookFact>,
    storyMemoryContext: StoryMemoryPromptContext? = null,
): String? {
    val facts = mutableListOf<String>()

    // Prefer structured scene state; do not guess scene facts from arbitrary prose.
    val sceneState = storyMemoryContext?.sceneState
    val timeLabel = sceneState?.timeLabel?.takeIf { it.isNotBlank() }?.compactFactText(maxChars = 80)
    if (timeLabel != null) facts.add("时间：$timeLabel")

    val locationLabel = sceneState?.locationLabel?.takeIf { it.isNotBlank() }?.compactFactText(maxChars = 80)
    if (locationLabel != null) facts.add("地点：$locationLabel")

    // Reads the same JSON field used for character detection, but keeps each raw name as written,
    // and only if isSceneCharacterSupportedByCurrentTurn accepts it. A parse failure adds no line.
    sceneState?.presentCharacterNames?.takeIf { it.isNotBlank() && it != "[]" }?.let { presentJson ->
        val presentChars = runCatching { jsonInstant.decodeFromString<List<String>>(presentJson) }.getOrDefault(emptyList())
            .filter { presentName ->
                isSceneCharacterSupportedByCurrentTurn(
                    name = presentName,
                    messages = messages,
                    activeCharacterCards = activeCharacterCards,
                )
            }
        if (presentChars.isNotEmpty()) facts.add("在场角色：${presentChars.joinToString("、")}")
    }

    sceneState?.situationSummary?.takeIf { it.isNotBlank() }
        ?.takeIf {
            // The whole summary is dropped if it mentions an enabled card that is neither active
            // nor supported by recent messages, so characters absent from the current turns are
            // not reintroduced.
            !containsInactiveKnownCharacter(
                text = it,
                characterCards = characterCards,
                activeCharacterCards = activeCharacterCards,
                messages = messages,
            )
        }
        ?.let { facts.add("局势：${it.compactFactText(maxChars = 120)}") }
    // Same check as the situation summary, but with a 100-character cap.
    sceneState?.physicalStateSummary?.takeIf { it.isNotBlank() }
        ?.takeIf {
            !containsInactiveKnownCharacter(
                text = it,
                characterCards = characterCards,
                activeCharacterCards = activeCharacterCards,
                messages = messages,
            )
        }
        ?.let { facts.add("状态：${it.compactFactText(maxChars = 100)}") }

    return facts.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n")
}

/**
 * Lists each active card on one line as its bracketed name, followed by its fixed description
 * capped at 120 characters, or a placeholder when the description is blank.
 */
private fun buildActiveCharacterContent(
    characterCards: List<CharacterCard>,
    storyMemoryContext: StoryMemoryPromptContext? = null,
): String {
    return characterCards.joinToString(separator = "\n") { card ->
        val desc = card.fixedContent.takeIf { it.isNotBlank() }?.compactFactText(maxChars = 120) ?: "无描述"
        "[${card.name}] $desc"
    }
}

/**
 * Each fact repeats its lorebook name as a heading. trim removes the trailing newline, so the
 * blank-line separator stays a single blank line.
 */
private fun buildLorebookFactsContent(
    lorebookFacts: List<LorebookFact>,
): String {
    return lorebookFacts.joinToString(separator = "\n\n") { fact ->
        buildString {
            append("[世界书] ${fact.lorebookName}").append('\n')
            append("- ${fact.entryName}: ${fact.content}").append('\n')
        }.trim()
    }
}

/**
 * Returns an 'entry: content' line for each fact whose entry name or content contains any keyword,
 * ignoring case; content is capped at 180 characters. An empty keyword list returns an empty list.
 */
private fun extractKeywordFacts(facts: List<LorebookFact>, keywords: List<String>): List<String> {
    return facts
        .mapNotNull { fact ->
            val merged = "${fact.entryName}\n${fact.content}"
            if (keywords.any { keyword -> merged.contains(keyword, ignoreCase = true) }) {
                "${fact.entryName}: ${fact.content.compactFactText(maxChars = 180)}"
            } else {
                null
            }
        }
}

/**
 * Joins non-blank trimmed lines with single spaces and collapses any remaining whitespace runs.
 * Longer text is cut to maxChars - 1 characters plus an ellipsis, so the result is exactly
 * maxChars long. Example: 'a\n  b\n\nc' with maxChars 3 collapses to 'a b c' (5 characters) and
 * returns 'a …'.
 */
private fun String.compactFactText(maxChars: Int): String {
    val collapsed = lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(separator = " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    return if (collapsed.length <= maxChars) {
        collapsed
    } else {
        "${collapsed.take(maxChars - 1)}…"
    }
}

/**
 * Names shorter than two characters are rejected. An exact case-insensitive match with an active
 * card's name is accepted at once. Otherwise, some name variant of two or more characters must
 * appear in the last eight non-system messages.
 */
private fun isSceneCharacterSupportedByCurrentTurn(
    name: String,
    messages: List<UIMessage>,
    activeCharacterCards: List<CharacterCard>,
): Boolean {
    val normalized = name.trim()
    if (normalized.length < 2) return false
    if (activeCharacterCards.any { it.name.equals(normalized, ignoreCase = true) }) return true

    val recentContext = messages
        .filterNot { it.role == MessageRole.SYSTEM }
        .takeLast(8)
        .joinToString(separator = "\n") { it.toText() }

    return characterNameVariants(normalized).any { variant ->
        variant.length >= 2 && recentContext.contains(variant, ignoreCase = true)
    }
}

/**
 * True when the text names an enabled card that is not active and whose name is not supported by
 * recent messages. Cards are compared by trimmed, lowercased name, so an inactive card that shares
 * a name with an active one is treated as active.
 */
private fun containsInactiveKnownCharacter(
    text: String,
    characterCards: List<CharacterCard>,
    activeCharacterCards: List<CharacterCard>,
    messages: List<UIMessage>,
): Boolean {
    if (text.isBlank() || characterCards.isEmpty()) return false

    val activeNames = activeCharacterCards
        .map { it.name.trim().lowercase(Locale.ROOT) }
        .toSet()
    val inactiveCards = characterCards
        .filter { it.enabled }
        .filterNot { it.name.trim().lowercase(Locale.ROOT) in activeNames }

    return inactiveCards.any { card ->
        characterNameVariants(card.name).any { variant ->
            variant.length >= 2 &&
                text.contains(variant, ignoreCase = true) &&
                !isSceneCharacterSupportedByCurrentTurn(
                    name = card.name,
                    messages = messages,
                    activeCharacterCards = activeCharacterCards,
                )
        }
    }
}

/**
 * Returns the trimmed name, the name with middle dots removed, and every part of two or more
 * characters split on middle dots, whitespace, slashes and commas. Example: 'Mary·Jo·Q' gives
 * {'Mary·Jo·Q', 'MaryJoQ', 'Mary', 'Jo'}; 'Q' is dropped as too short.
 */
private fun characterNameVariants(name: String): Set<String> {
    val normalized = name.trim()
    val variants = mutableSetOf(normalized, normalized.replace("·", ""))
    val parts = normalized.split(Regex("[·\\s/／,，、]+"))
        .map { it.trim() }
        .filter { it.length >= 2 }
    variants += parts
    return variants.filter { it.isNotBlank() }.toSet()
}
