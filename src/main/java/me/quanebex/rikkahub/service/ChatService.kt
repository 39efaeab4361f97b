/*
 * Builds the text, filters and fallbacks that background story work feeds to a model, and runs
 * that work for each conversation. The top-level helpers pick the character cards that matter for
 * the current turn by matching name terms against recent non-system messages. They also pack story
 * memory into bounded text blocks, judge whether a chapter goal is backed by recent text, and
 * block clarification edits that blank a value or rewrite most of a reply. ChatService keeps one
 * conversation flow and one status flow per job kind for each conversation id. Each job loads the
 * stored conversation first and saves its results back, which publishes them. Story-memory jobs
 * for one conversation are chained, because a new one cancels and joins the previous one.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity
import me.quanebex.rikkahub.data.model.CharacterCardRefreshScope
import me.quanebex.rikkahub.data.model.ProfileClarifierOutput
import me.quanebex.rikkahub.data.repository.BookChapterRepository
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.ProfileInterviewSessionRepository
import me.quanebex.ai.core.ReasoningLevel
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.rikkahub.data.ai.transformers.Base64ImageToLocalFileTransformer
import me.quanebex.rikkahub.data.ai.transformers.DocumentAsPromptTransformer
import me.quanebex.rikkahub.data.ai.transformers.InputMessageTransformer
import me.quanebex.rikkahub.data.ai.transformers.OcrTransformer
import me.quanebex.rikkahub.data.ai.transformers.OutputMessageTransformer
import me.quanebex.rikkahub.data.ai.transformers.PlaceholderTransformer
import me.quanebex.rikkahub.data.ai.transformers.PromptInjectionTransformer
import me.quanebex.rikkahub.data.ai.transformers.RegexOutputTransformer
import me.quanebex.rikkahub.data.ai.transformers.ThinkTagTransformer
import me.quanebex.rikkahub.data.ai.transformers.TimeReminderTransformer
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.ClarificationEditChange
import me.quanebex.rikkahub.data.model.ClarificationEditTargetType
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext
import me.quanebex.rikkahub.utils.jsonInstant

private const val TAG = "ChatService"

private const val STORY_PLANNER_MAX_REVISION_COUNT = 2

private const val DYNAMIC_PROMPT_UPDATE_TIMEOUT_MS = 15_000L

/**
 * Built once, on first access, and shared by every caller. The entries are referenced as objects
 * and not constructed here, so the list holds no per-conversation state.
 */
internal val inputTransformers: List<InputMessageTransformer> by lazy {
    listOf<InputMessageTransformer>(
        TimeReminderTransformer,
        PromptInjectionTransformer,
        PlaceholderTransformer,
        DocumentAsPromptTransformer,
        OcrTransformer,
    )
}

/**
 * Created lazily like the input list, and kept in the declared order for whatever iterates it.
 */
internal val outputTransformers: List<OutputMessageTransformer> by lazy {
    listOf<OutputMessageTransformer>(
        ThinkTagTransformer,
        Base64ImageToLocalFileTransformer,
        RegexOutputTransformer,
    )
}

/**
 * Copies the model's own custom headers and bodies into the request. Reasoning defaults to OFF, so
 * a background call uses reasoning only when its caller passes a level.
 */
internal fun backgroundTextGenerationParams(
    model: Model,
    reasoningLevel: ReasoningLevel = ReasoningLevel.OFF,
): TextGenerationParams {
    return TextGenerationParams(
        model = model,
        reasoningLevel = reasoningLevel,
        customHeaders = model.customHeaders,
        customBody = model.customBodies,
    )
}

/**
 * A card is kept when any of its reliable terms appears, ignoring case, in the last three
 * non-system messages joined by newlines. The terms are the full name, the name without middle
 * dots, the name pieces, the aliases and the keywords. With no such messages the text is empty and
 * no card matches.
 */
internal fun filterPlannerCharacterCardsForCurrentTurn(
    activeCharacterCards: List<CharacterCard>,
    conversation: Conversation,
    storyMemoryContext: StoryMemoryPromptContext?,
): List<CharacterCard> {
    val recentText = conversation.currentMessages
        .filter { it.role != MessageRole.SYSTEM }
        .takeLast(3)
        .joinToString(separator = "\n") { it.toText() }
    // Example: a card named "Anna·Lee" yields "Anna·Lee", "AnnaLee", "Anna" and "Lee". If "anna"
    // appears anywhere in the recent text, the card passes.
    return activeCharacterCards.filter { card ->
        plannerCharacterTerms(card).any { term -> recentText.contains(term, ignoreCase = true) }
    }
}

/**
 * Writes one line per focused character, listing only its non-blank state fields, each compacted
 * to its own limit. At most eight lines are kept, and the joined text is then cut to 1800
 * characters.
 */
internal fun buildLocalWritingCharacterStates(
    conversation: Conversation,
    storyMemoryContext: StoryMemoryPromptContext?,
): String {
    val focusedCards = filterPlannerCharacterCardsForCurrentTurn(
        activeCharacterCards = conversation.characterCards.filter { it.enabled },
        conversation = conversation,
        storyMemoryContext = storyMemoryContext,
    ).ifEmpty {
        // Nobody was mentioned recently: fall back to characters known from the scene and relationship memory.
        val focusedNames = buildSet {
            // The scene's names are split on both full-width and ASCII list separators, so either
            // style of list works. Pieces are trimmed and blank ones dropped.
            storyMemoryContext?.sceneState?.presentCharacterNames
                ?.split("、", ",", "，", ";", "；")
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.forEach(::add)
            // Only the first five relationship facts add names, and each adds both its subject and
            // its target.
            storyMemoryContext?.relationshipFacts?.take(5)?.forEach { fact ->
                add(fact.subjectName)
                add(fact.targetName)
            }
        }
        // Matching is a case-sensitive substring test in either direction, so a short stored name
        // matches a card with a longer full name, and the reverse. An empty name set matches
        // nothing. At most four cards are taken.
        conversation.characterCards
            .filter { card -> card.enabled && focusedNames.any { name -> card.name.contains(name) || name.contains(card.name) } }
            .take(4)
    }
    // Cards whose four state fields are all blank are removed before the cap of eight, so they
    // take no slot.
    return focusedCards
        .asSequence()
        .filter { card ->
            card.enabled &&
                (
                    card.outfitContent.isNotBlank() ||
                        card.mentalContent.isNotBlank() ||
                        card.dynamicContent.isNotBlank() ||
                        card.relationshipContent.isNotBlank()
                    )
        }
        .take(8)
        .joinToString(separator = "\n") { card ->
            buildString {
                // Each line starts with the name in full-width brackets. The outfit, mental,
                // last-appearance and relationship fields follow in that fixed order, and every
                // one except the last ends with a full-width semicolon.
                append("【${card.name}】")
                if (card.outfitContent.isNotBlank()) append("衣着：${compactLocalWritingText(card.outfitContent, 120)}；")
                if (card.mentalContent.isNotBlank()) append("心理：${compactLocalWritingText(card.mentalContent, 100)}；")
                if (card.dynamicContent.isNotBlank()) append("最后出场：${compactLocalWritingText(card.dynamicContent, 120)}；")
                if (card.relationshipContent.isNotBlank()) append("长期关系：${compactLocalWritingText(card.relationshipContent, 120)}")
            }
        }
        .take(1800)
}

/**
 * Writes labelled lines in a fixed order: scene, chapter goal, then up to five relationship facts,
 * four events and three preferences. Long values are compacted. The result is trimmed and cut to
 * 2200 characters, so a context with no data gives a blank string.
 */
internal fun buildLocalWritingContinuityFacts(storyMemoryContext: StoryMemoryPromptContext): String {
    return buildString {
        // The time and location line is written whenever a scene exists, even if both labels are
        // blank. Each other scene line is added only when its field has text.
        storyMemoryContext.sceneState?.let { sceneState ->
            append("当前场景：${sceneState.timeLabel} / ${sceneState.locationLabel}").append('\n')
            if (sceneState.situationSummary.isNotBlank()) append("局势：${compactLocalWritingText(sceneState.situationSummary, 160)}").append('\n')
            if (sceneState.presentCharacterNames.isNotBlank()) append("在场角色：${sceneState.presentCharacterNames}").append('\n')
            if (sceneState.physicalStateSummary.isNotBlank()) append("物理状态：${compactLocalWritingText(sceneState.physicalStateSummary, 160)}").append('\n')
        }
        // An intent whose short goal is blank is dropped by takeIf, so no empty goal line is
        // written.
        storyMemoryContext.chapterIntent?.takeIf { it.shortGoal.isNotBlank() }?.let { intent ->
            append("章节目标：${compactLocalWritingText(intent.shortGoal, 120)}").append('\n')
        }
        storyMemoryContext.relationshipFacts.take(5).forEach { fact ->
            append("关系事实：${fact.subjectName} -> ${fact.targetName}（${fact.relationType}）：${compactLocalWritingText(fact.summary, 120)}").append('\n')
        }
        storyMemoryContext.relevantEvents.take(4).forEach { event ->
            append("相关事件：${event.title}：${compactLocalWritingText(event.summary, 140)}").append('\n')
        }
        // A blank category falls back to the preference type, and a blank preference text falls
        // back to its summary.
        storyMemoryContext.userPreferences.take(3).forEach { preference ->
            append("用户偏好：${preference.category.ifBlank { preference.preferenceType }}：${compactLocalWritingText(preference.preference.ifBlank { preference.summary }, 120)}").append('\n')
        }
    }.trim().take(2200)
}

/**
 * Trims each line, drops blank ones, joins the rest with single spaces and collapses any remaining
 * whitespace runs. Text longer than the limit keeps limit - 1 characters plus an ellipsis, so the
 * result never exceeds the limit. Example: "abc\n\n def  ghi" with limit 8 becomes "abc def ghi",
 * 11 characters, which is cut to "abc def…".
 */
private fun compactLocalWritingText(text: String, limit: Int): String {
    val normalized = text
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(separator = " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    return if (normalized.length <= limit) normalized else normalized.take(limit - 1) + "…"
}

/**
 * Keeps only the planner's chosen characters in the scene facts. The interaction-partner fact is
 * rebuilt from the planner cards. The last-appearance snapshot keeps only the lines for planner
 * cards. Any other fact that mentions a left-out character is removed, because mapNotNull drops
 * every null branch.
 */
internal fun sanitizePlannerSceneFactsForCurrentTurn(
    sceneFacts: List<String>,
    activeCharacterCards: List<CharacterCard>,
    knownCharacterCards: List<CharacterCard> = activeCharacterCards,
    plannerCharacterCards: List<CharacterCard>,
): List<String> {
    // Names are normalized by trimming, removing bracketed notes and middle dots, and lowercasing.
    // So "Anna·Lee(guard)" and "annalee" count as the same character.
    val plannerNames = plannerCharacterCards
        .map(CharacterCard::name)
        .map(::normalizePlannerCharacterName)
        .filter { it.isNotBlank() }
        .toSet()
    // Characters that exist but were not picked by the planner for this turn.
    val staleCards = (activeCharacterCards + knownCharacterCards)
        .distinctBy(CharacterCard::id)
        .filter { card -> normalizePlannerCharacterName(card.name) !in plannerNames }
    // With no left-out character there is nothing to filter, so the list is returned unchanged,
    // including the two structured facts in their original text.
    if (staleCards.isEmpty()) return sceneFacts

    return sceneFacts.mapNotNull { fact ->
        when {
            // Replaced by the planner cards' names joined with a list mark under the same header.
            // With no planner cards the fact is dropped.
            fact.startsWith("当前主要互动对象") -> {
                plannerCharacterCards.takeIf { it.isNotEmpty() }
                    ?.joinToString("、", prefix = "当前主要互动对象：\n") { it.name }
            }
            // drop(1) skips the header line. A line survives only if it starts with a planner
            // card's exact, unnormalized name followed by an ASCII or full-width colon. If no line
            // survives, the whole fact is dropped.
            fact.startsWith("角色最后出场快照") -> {
                val filteredLines = fact
                    .lineSequence()
                    .drop(1)
                    .map { it.trim() }
                    .filter { line ->
                        plannerCharacterCards.any { card ->
                            line.startsWith("${card.name}:") || line.startsWith("${card.name}：")
                        }
                    }
                    .toList()
                filteredLines.takeIf { it.isNotEmpty() }
                    ?.joinToString(separator = "\n", prefix = "角色最后出场快照：\n")
            }
            // The order of these branches matters. The two structured facts are handled above, so
            // they are never removed for naming a left-out character. Any other fact containing a
            // left-out card's term, ignoring case, is removed whole.
            staleCards.any { card ->
                plannerCharacterTerms(card).any { fact.contains(it, ignoreCase = true) }
            } -> null
            else -> fact
        }
    }
}

/**
 * Keeps the enabled cards whose terms appear in the last six non-system messages, twice the window
 * that the planner filter uses.
 */
internal fun selectClarificationStrategicCharacterCards(
    conversation: Conversation,
    storyMemoryContext: StoryMemoryPromptContext?,
): List<CharacterCard> {
    val recentText = conversation.currentMessages
        .filter { message -> message.role != MessageRole.SYSTEM }
        .takeLast(6)
        .joinToString(separator = "\n") { it.toText() }

    // Here the present-character names are read as a JSON array of strings. Blank text, "[]" and
    // text that fails to decode all give an empty set. The names are normalized the same way as
    // the planner names.
    val presentCharacters = storyMemoryContext?.sceneState?.presentCharacterNames
        ?.takeIf { it.isNotBlank() && it != "[]" }
        ?.let { value ->
            jsonInstant.runCatching { decodeFromString(ListSerializer(String.serializer()), value) }.getOrDefault(emptyList())
        }
        .orEmpty()
        .map(::normalizePlannerCharacterName)
        .filter { it.isNotBlank() }
        .toSet()

    return conversation.characterCards
        .filter(CharacterCard::enabled)
        .filter { card ->
            val isMentioned = plannerCharacterTerms(card).any { term ->
                recentText.contains(term, ignoreCase = true)
            }
            val isPresentByName = normalizePlannerCharacterName(card.name) in presentCharacters && isMentioned
            isMentioned || isPresentByName
        }
}

/**
 * Collects the full name, the name without middle dots, each piece split on dots, whitespace,
 * slashes and commas, and the aliases and keywords. The set is then trimmed and filtered for
 * reliable terms.
 */
private fun plannerCharacterTerms(card: CharacterCard): Set<String> {
    return buildSet {
        add(card.name)
        add(card.name.replace("·", ""))
        // Splitting can leave empty strings at the edges; the length check in the reliability
        // filter removes them.
        Regex("[·\\s/／,，、]+").split(card.name).forEach(::add)
        addAll(card.aliases)
        addAll(card.keywords)
    }
        .map { it.trim() }
        .filter(::isReliablePlannerCharacterTerm)
        .toSet()
}

/**
 * Length counts UTF-16 chars, so any one-character term is rejected. A term of two or more
 * characters passes unless it is one of the listed pronouns or forms of address.
 */
private fun isReliablePlannerCharacterTerm(term: String): Boolean {
    if (term.length < 2) return false
    val genericTerms = setOf(
        "她", "他", "它", "你", "我", "我们", "他们", "她们",
        "这个", "那个", "小姐", "先生", "女士",
    )
    return term !in genericTerms
}

/**
 * Trimming runs first, so "Anna (x)" becomes "anna " with a trailing space. The bracket pattern is
 * non-greedy and accepts mixed ASCII and full-width brackets, so "Anna(a)（b）" becomes "anna".
 */
private fun normalizePlannerCharacterName(name: String): String {
    return name
        .trim()
        .replace(Regex("[（(].*?[）)]"), "")
        .replace("·", "")
        .lowercase()
}

/**
 * A goal counts as supported when the recent text contains one signal of four or more characters,
 * or at least two signals. A goal with a single signal needs just that one. A goal with no usable
 * signals always counts as supported. Example: "open gate" yields "open", "gate" and their pairs,
 * so a recent "the gate is open" passes on the exact hit "open".
 */
internal fun isChapterGoalLocallySupported(goal: String, recentText: String): Boolean {
    val signals = extractChapterGoalSignals(goal)
    if (signals.isEmpty()) return true
    val recent = recentText.lowercase()
    // Hits are substring tests on lowercased text. The signals come out lowercased from
    // extraction, so case never blocks a match.
    val hitCount = signals.count { it in recent }
    val longExactHit = signals.any { signal -> signal.length >= 4 && signal in recent }
    return longExactHit || hitCount >= minOf(2, signals.size)
}

/**
 * Starts at the chapter's start message if it is still in the current messages, otherwise at the
 * first message. Takes the last six messages from there, each compacted to 180 characters, one per
 * line. The title is the chapter number in a fixed template. With no text, a fixed placeholder
 * becomes the summary.
 */
internal fun fallbackChapterSummary(conversation: Conversation, chapter: BookChapterEntity): ChapterSummaryOutput {
    val messages = conversation.currentMessages
    val startIndex = chapter.startMessageId
        ?.let { messageId -> messages.indexOfFirst { it.id.toString() == messageId } }
        ?.takeIf { it >= 0 }
        ?: 0
    val sourceText = messages
        .drop(startIndex)
        .takeLast(6)
        .joinToString(separator = "\n") { message ->
            compactChapterFallbackText(message.toText(), 180)
        }
    return ChapterSummaryOutput(
        title = "第${chapter.chapterIndex}章",
        summary = sourceText.ifBlank { "本章暂无可总结内容。" },
    )
}

/**
 * Uses the same normalization and cut as compactLocalWritingText. Example: a 200-character message
 * with limit 180 keeps 179 characters plus the ellipsis.
 */
private fun compactChapterFallbackText(text: String, limit: Int): String {
    val compact = text
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace(Regex("\\s+"), " ")
        .trim()
    return if (compact.length <= limit) compact else compact.take(limit - 1) + "…"
}

/**
 * The title is cleaned by sanitizeGeneratedConversationTitle and then cut to 12 characters. The
 * summary has whitespace runs collapsed and is cut to 1200. A part that ends up blank is taken
 * from the fallback, which is built in every case.
 */
internal fun sanitizeChapterSummaryOutput(
    output: ChapterSummaryOutput,
    conversation: Conversation,
    chapter: BookChapterEntity,
): ChapterSummaryOutput {
    val fallback = fallbackChapterSummary(conversation, chapter)
    return ChapterSummaryOutput(
        title = sanitizeGeneratedConversationTitle(output.title).take(12).ifBlank { fallback.title },
        summary = output.summary.trim().replace(Regex("\\s+"), " ").take(1200).ifBlank { fallback.summary },
    )
}

/**
 * Lowercases the goal, removes middle dots and turns each run of non-letter, non-digit characters
 * into a space. It then splits on whitespace and on common function words, and keeps terms of two
 * or more characters that are not stop words. Two-character slices of the longer terms are added,
 * weak generic words removed, duplicates dropped, and at most twelve returned.
 */
private fun extractChapterGoalSignals(goal: String): List<String> {
    val normalized = goal.lowercase()
        .replace("·", "")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
    val stopWords = setOf(
        "让", "把", "在", "和", "与", "的", "了", "完成", "进行", "推进", "处理", "一下", "当前", "剧情", "目标",
        "本章", "接下来", "如何", "怎么", "为什么", "是否", "一个", "一些", "这个", "那个", "继续", "开始",
        "结束", "形成", "清楚", "结果", "阶段",
    )
    // Splitting on function words separates words inside unspaced Chinese text. The stop set then
    // removes whole terms that the split pattern does not cover, such as the continue or start
    // words.
    val rawTerms = normalized.split(Regex("\\s+|让|把|在|和|与|的|了|完成|进行|推进|处理|一下|当前|剧情|目标|本章|接下来|如何|怎么|为什么|是否"))
        .map { it.trim() }
        .filter { it.length >= 2 && it !in stopWords }
    // Longer terms also contribute two-character slices so partial mentions still count as hits.
    val ngrams = rawTerms.flatMap { term ->
        if (term.length < 4) {
            // Terms under four characters give no slices. A term of n characters gives n - 1
            // overlapping pairs, so "gate" adds "ga", "at" and "te".
            emptyList()
        } else {
            (0..(term.length - 2)).map { index -> term.substring(index, index + 2) }
                .filterNot { item -> item in stopWords || isWeakChapterGoalSignal(item) }
        }
    }
    // Whole terms come before slices, so the cut to twelve drops slices first. Example: "open
    // gate" yields eight signals, and all are kept.
    return (rawTerms + ngrams)
        .filterNot { isWeakChapterGoalSignal(it) }
        .distinct()
        .take(12)
}

/**
 * Anything shorter than two characters, and generic story words such as role, relationship or
 * scene, count as no evidence for a specific goal.
 */
private fun isWeakChapterGoalSignal(value: String): Boolean {
    if (value.length < 2) return true
    return value in setOf(
        "用户", "角色", "人物", "关系", "心理", "情绪", "对话", "行动", "选择", "信息",
        "场景", "状态", "目标", "剧情", "当前", "一个", "一些", "这个", "那个",
    )
}

/**
 * Places the user's title task under fixed hard rules: one bare title with no explanation, quotes
 * or numbering, and a bounded length. The task is trimmed so that its own leading and trailing
 * blank lines don't enter the prompt.
 */
internal fun buildTitleGenerationPrompt(basePrompt: String): String {
    return """
    你是书本/对话标题生成器。请执行下方“用户标题任务”，但必须遵守本层硬规则。

    硬规则：
    - 只输出一个标题，不要解释，不要 Markdown，不要代码块。
    - 标题优先使用中文；如果对话主要不是中文，则使用对话主要语言。
    - 标题应像书名、章节名或故事条目名，而不是完整句子。
    - 不要包含“标题：”“书名：”、书名号、引号、编号或标点。
    - 标题长度控制在 4 到 12 个中文字符左右；确实需要时最多 16 个字符。

    用户标题任务：
    ${basePrompt.trim()}
""".trimIndent()
}

/**
 * A one-to-one mapping from handler result to UI status; Updated carries both the updated and the
 * new cards across.
 */
private fun CharacterCardUpdateResult.toStatus(): CharacterCardUpdateStatus {
    return when (this) {
        CharacterCardUpdateResult.Failed -> CharacterCardUpdateStatus.Failed
        CharacterCardUpdateResult.Idle -> CharacterCardUpdateStatus.Idle
        CharacterCardUpdateResult.Skipped -> CharacterCardUpdateStatus.Skipped
        CharacterCardUpdateResult.Timeout -> CharacterCardUpdateStatus.Timeout
        is CharacterCardUpdateResult.Updated -> CharacterCardUpdateStatus.Updated(
            updatedCards = updatedCards,
            newCards = newCards,
        )
    }
}

/**
 * Story-memory outcomes have no Idle case; Updated carries the refreshed memory context into the
 * status.
 */
private fun StoryMemoryUpdateOutcome.toStatus(): StoryMemoryUpdateStatus {
    return when (this) {
        StoryMemoryUpdateOutcome.Failed -> StoryMemoryUpdateStatus.Failed
        StoryMemoryUpdateOutcome.Skipped -> StoryMemoryUpdateStatus.Skipped
        StoryMemoryUpdateOutcome.Timeout -> StoryMemoryUpdateStatus.Timeout
        is StoryMemoryUpdateOutcome.Updated -> StoryMemoryUpdateStatus.Updated(context = context)
    }
}

private fun decodeJsonStringListSafe(payload: String): List<String> {
    return jsonInstant.runCatching { decodeFromString(ListSerializer(String.serializer()), payload) }.getOrDefault(emptyList())
}

/**
 * Rejects a change in two cases. The first is a non-blank old value replaced by a placeholder,
 * such as "-" or "none", when the instruction doesn't ask to clear it. The second is an
 * assistant-message rewrite that keeps too little of the old text when the instruction doesn't ask
 * for a rewrite. Every other change passes, including any change from a blank old value.
 */
internal fun shouldRejectClarificationChangeForSafety(
    targetType: ClarificationEditTargetType,
    oldValue: String,
    newValue: String,
    instruction: String,
): Boolean {
    val old = oldValue.trim()
    val next = newValue.trim()
    if (old.isNotBlank() && isPlaceholderClarificationValueForSafety(next) && !instructionRequestsClearingForSafety(instruction)) {
        return true
    }
    if (
        targetType == ClarificationEditTargetType.AssistantMessage &&
        !instructionRequestsBroadRewriteForSafety(instruction) &&
        looksLikeBroadAssistantRewriteForSafety(old, next)
    ) {
        return true
    }
    return false
}

/**
 * An exact match after lowercasing. The caller trims first, so " None " counts as a placeholder
 * but "none yet" does not.
 */
private fun isPlaceholderClarificationValueForSafety(value: String): Boolean {
    val normalized = value.lowercase()
    return normalized in setOf("-", "无", "暂无", "none", "null", "n/a")
}

/**
 * A substring test on the lowercased instruction, so "Please REMOVE the line" counts, and so does
 * any word containing one of these words, such as "cleared".
 */
private fun instructionRequestsClearingForSafety(instruction: String): Boolean {
    val normalized = instruction.lowercase()
    return listOf("清空", "删除", "移除", "删掉", "置空", "clear", "remove", "delete").any(normalized::contains)
}

/**
 * Uses the same substring test as the clearing check, with rewrite words instead.
 */
private fun instructionRequestsBroadRewriteForSafety(instruction: String): Boolean {
    val normalized = instruction.lowercase()
    return listOf("重写", "全部改", "整体改", "整段", "全文", "重新写", "rewrite", "whole", "entire").any(normalized::contains)
}

// A rewrite counts as broad when few of the old sentences (by count and by length) survive.
private fun looksLikeBroadAssistantRewriteForSafety(oldValue: String, newValue: String): Boolean {
    // Example: 10 old sentences in 300 characters, with 4 kept (ratio 0.4) totalling 90 characters
    // (0.3). Both ratios are below their thresholds, so the rewrite is broad. If the kept
    // sentences held 120 characters (0.4, not below 0.35), it is not broad.
    val oldSentences = splitClarificationSentencesForSafety(oldValue)
    // Replies of fewer than four sentences are never judged broad, so short replies can be
    // reworded freely.
    if (oldSentences.size < 4) return false
    val newSentences = splitClarificationSentencesForSafety(newValue)
    // A new value with no sentences removes everything, which counts as broad.
    if (newSentences.isEmpty()) return true
    val newSet = newSentences.toSet()
    // A sentence counts as retained only if it reappears exactly after trimming, so any edit
    // inside a sentence counts it as lost.
    val retainedCount = oldSentences.count { it in newSet }
    val retainedRatio = retainedCount.toFloat() / oldSentences.size.toFloat()
    val preservedChars = oldSentences.filter { it in newSet }.sumOf { it.length }
    // The divisor is the whole old text, punctuation and spacing included, and coerceAtLeast keeps
    // it from being zero.
    val preservedRatio = preservedChars.toFloat() / oldValue.length.coerceAtLeast(1).toFloat()
    return retainedRatio < 0.45f && preservedRatio < 0.35f
}

/**
 * Turns literal backslash-n sequences into real newlines. Then splits after sentence-ending
 * punctuation or a newline, using a lookbehind so each mark stays with its sentence. Chunks over
 * 120 characters are broken further, then bullets and whitespace are trimmed off and blank or
 * duplicate sentences removed.
 */
private fun splitClarificationSentencesForSafety(value: String): List<String> {
    return value
        .replace("\\n", "\n")
        .split(Regex("(?<=[。！？!?；;\\n])"))
        .flatMap { sentence -> splitLongClarificationSafetyChunk(sentence) }
        .map { it.trim().trim('-', '•', ' ', '\n', '\t') }
        .filter { it.isNotBlank() && it != "-" }
        .distinct()
}

/**
 * Chunks of 120 characters or fewer stay whole. Longer ones are split after each comma or list
 * mark, which stays with its part. If no part has text, the chunk is kept whole.
 */
private fun splitLongClarificationSafetyChunk(value: String): List<String> {
    val normalized = value.trim()
    if (normalized.length <= 120) return listOf(normalized)
    val parts = normalized.split(Regex("(?<=[，,、])"))
        .map { it.trim() }
        .filter { it.isNotBlank() }
    return parts.ifEmpty { listOf(normalized) }
}

private fun clarificationChangeKey(change: ClarificationEditChange): String {
    return "${change.targetType.name}:${change.targetId}:${change.field}"
}

private fun mergeKeywordDecisions(
    existing: List<KeywordReviewDecision>,
    decision: KeywordReviewDecision,
): List<KeywordReviewDecision> {
    val mutableMap = existing.associateBy { it.candidate.id }.toMutableMap()
    mutableMap[decision.candidate.id] = decision
    return mutableMap.values.toList()
}

private fun mergeConflictDecisions(
    existing: List<FieldConflictResolution>,
    decision: FieldConflictResolution,
): List<FieldConflictResolution> {
    val mutableMap = existing.associateBy { it.candidate.id }.toMutableMap()
    mutableMap[decision.candidate.id] = decision
    return mutableMap.values.toList()
}

/**
 * The conversation's background work for the chat and workbench screens: it holds each
 * conversation as a flow, runs story-memory scans, resets and timeline upkeep, chapters, character
 * card updates and profile interviews, and reports each through one status flow per conversation.
 * Work is launched in the service's own scope, so it outlives the screen that asked for it.
 */
class ChatService(
    private val conversationRepository: ConversationRepository,
    private val settingsStore: SettingsStore,
    private val providerManager: ProviderManager,
    private val storyMemoryUpdateHandler: StoryMemoryUpdateHandler,
    private val characterCardUpdateHandler: CharacterCardUpdateHandler,
    private val bookChapterRepository: BookChapterRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val profileInterviewSessionRepository: ProfileInterviewSessionRepository,
) {
    /**
     * SupervisorJob stops a failing job from cancelling the scope or its sibling jobs.
     * Dispatchers.Default runs the work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds one flow per conversation id for the service's lifetime. On a race, getOrPut may run
     * its default more than once, but the map keeps a single flow.
     */
    private val conversationFlows = ConcurrentHashMap<Uuid, MutableStateFlow<Conversation>>()
    private val storyMemoryStatusFlows = ConcurrentHashMap<Uuid, MutableStateFlow<StoryMemoryUpdateStatus>>()
    private val characterCardStatusFlows = ConcurrentHashMap<Uuid, MutableStateFlow<CharacterCardUpdateStatus>>()
    /**
     * Holds the latest story-memory job per conversation so that a new launch or a cancel can find
     * it. A finished job stays until it is replaced.
     */
    private val storyMemoryJobs = ConcurrentHashMap<Uuid, Job>()

    /**
     * The first request for an id blocks the calling thread on a database read inside
     * conversationFlowOf. Later requests return the same flow.
     */
    fun getConversationFlow(conversationId: Uuid): StateFlow<Conversation> = conversationFlowOf(conversationId)

    /**
     * The given id replaces the conversation's own, so the stored row and the published flow share
     * one key. The write runs before publishing, so a failed write leaves the flow unchanged.
     */
    suspend fun saveConversation(conversationId: Uuid, conversation: Conversation) {
        val stored = conversation.copy(id = conversationId)
        conversationRepository.upsertConversation(stored)
        publish(stored)
    }

    /**
     * Reads the stored copy, not the flow's value, applies the transform inside the service scope
     * and saves the result. If nothing is stored, the job ends without saving.
     */
    fun updateConversationState(conversationId: Uuid, transform: (Conversation) -> Conversation): Job = scope.launch {
        val conversation = loadConversation(conversationId) ?: return@launch
        saveConversation(conversationId, transform(conversation))
    }

    fun getStoryMemoryUpdateStatusFlow(conversationId: Uuid): StateFlow<StoryMemoryUpdateStatus> =
        storyMemoryStatusOf(conversationId)

    fun getCharacterCardUpdateStatusFlow(conversationId: Uuid): StateFlow<CharacterCardUpdateStatus> =
        characterCardStatusOf(conversationId)

    /**
     * Each progress callback sets a Scanning status with chunk and message counts; the handler's
     * final outcome replaces it when the scan returns.
     */
    fun scanStoryMemory(conversationId: Uuid): Job = launchStoryMemoryJob(conversationId) { conversation ->
        storyMemoryUpdateHandler.scanStoryMemory(conversation) { progress ->
            storyMemoryStatusOf(conversationId).value = progress.toScanningStatus()
        }
    }

    /** Stops the running scan; the chunks it finished stay recorded, so the next scan resumes. */
    fun cancelStoryMemoryScan(conversationId: Uuid) {
        // The job stays recorded, so the next scan waits for it to stop before it starts.
        val job = storyMemoryJobs[conversationId] ?: return
        // A finished job is left alone, so a completed scan's final status is not overwritten with
        // Canceled.
        if (!job.isActive) return
        job.cancel()
        // Set here because the cancelled job rethrows the cancellation and skips its own final
        // status write.
        storyMemoryStatusOf(conversationId).value = StoryMemoryUpdateStatus.Canceled
    }

    fun resetAndScanStoryMemory(conversationId: Uuid, scopes: Set<StoryMemoryResetScope>): Job =
        launchStoryMemoryJob(conversationId) { conversation ->
            storyMemoryUpdateHandler.resetStoryMemory(conversation, scopes)
            // The scan runs in the same job after the reset, and only the scan's outcome becomes
            // the status.
            storyMemoryUpdateHandler.scanStoryMemory(conversation) { progress ->
                storyMemoryStatusOf(conversationId).value = progress.toScanningStatus()
            }
        }

    fun maintainStoryTimeline(conversationId: Uuid, onlyUntimed: Boolean): Job =
        launchStoryMemoryJob(conversationId) { conversation ->
            storyMemoryUpdateHandler.maintainStoryTimeline(conversation, onlyUntimed) { storyTime, location ->
                val latest = loadConversation(conversationId) ?: conversation
                saveConversation(
                    conversationId,
                    latest.copy(
                        currentStoryTime = storyTime.ifBlank { latest.currentStoryTime },
                        currentLocation = location.ifBlank { latest.currentLocation },
                    ),
                )
            }
        }

    /** The active chapter (the first one is opened when there is none) and the branch's chapter intent take the goal. */
    fun setCurrentChapterGoal(conversationId: Uuid, goal: String): Job = scope.launch {
        val conversation = loadConversation(conversationId) ?: return@launch
        val now = System.currentTimeMillis()
        val trimmedGoal = goal.trim()
        // When no chapter is active, a new one is created and stored, so the goal always has a
        // chapter row to land on.
        val chapter = activeOrFirstChapter(conversation, now)
        bookChapterRepository.updateGoal(chapter.id, trimmedGoal, now)

        // The intent is looked up by the current branch path, so each branch keeps its own goal.
        // An existing intent is copied with the new goal. Otherwise a new intent stores the path
        // as a JSON list of strings.
        val branchPath = currentBranchPath(conversation)
        val intent = chapterIntentRepository.latestCurrentFor(conversationId.toString(), branchPath)
        chapterIntentRepository.upsertCurrent(
            intent?.copy(shortGoal = trimmedGoal, updatedAt = now) ?: ChapterIntentEntity(
                id = Uuid.random().toString(),
                conversationId = conversationId.toString(),
                branchPath = jsonInstant.encodeToString(ListSerializer(String.serializer()), branchPath),
                shortGoal = trimmedGoal,
                updatedAt = now,
            )
        )
    }

    /** Completes the active chapter with the model's title and summary (or the fallback) and opens the next. */
    fun endCurrentChapter(conversationId: Uuid): Job = scope.launch {
        val conversation = loadConversation(conversationId) ?: return@launch
        val now = System.currentTimeMillis()
        // If no chapter is active, a new one is created here and then completed straight away.
        val chapter = activeOrFirstChapter(conversation, now)
        // A null result covers several cases: no chat model, a failed request, unparsable JSON, or
        // both fields blank. The fallback summary is used for any of these, and sanitizing fills
        // any blank field from the fallback again.
        val generated = requestChapterSummary(conversation, chapter)
        val summary = sanitizeChapterSummaryOutput(
            output = generated ?: fallbackChapterSummary(conversation, chapter),
            conversation = conversation,
            chapter = chapter,
        )
        // The chapter ends at the last current message; with no messages the end id is null.
        val endMessageId = conversation.currentMessages.lastOrNull()?.id?.toString()
        bookChapterRepository.upsert(
            chapter.copy(
                title = summary.title,
                summary = summary.summary,
                endMessageId = endMessageId,
                status = BookChapterEntity.STATUS_COMPLETED,
                completedAt = now,
                updatedAt = now,
            )
        )
        // The next chapter keeps the branch path and takes the next index. No start message is
        // passed for it here.
        bookChapterRepository.upsert(
            BookChapterEntity(
                id = Uuid.random().toString(),
                conversationId = conversationId.toString(),
                branchPath = chapter.branchPath,
                chapterIndex = chapter.chapterIndex + 1,
                createdAt = now,
                updatedAt = now,
            )
        )
    }

    fun scanAllCharacters(conversationId: Uuid): Job = launchCharacterCardJob(conversationId) { conversation ->
        characterCardUpdateHandler.scanAllCharacters(conversation)
    }

    fun refreshCharacterCard(conversationId: Uuid, cardId: Uuid, scopes: Set<CharacterCardRefreshScope>): Job =
        launchCharacterCardJob(conversationId) { conversation ->
            characterCardUpdateHandler.refreshCharacterCard(conversation, cardId, scopes)
        }

    /** Asks the model to reflect on the marked message and stores the interview it proposes. */
    suspend fun startProfileInterview(conversationId: Uuid, messageId: Uuid) {
        val conversation = loadConversation(conversationId) ?: return
        // Returns without storing anything when no chat model can be resolved.
        val (model, setting) = settingsStore.resolveChatModel() ?: return
        val messages = conversation.currentMessages.filter { it.role != MessageRole.SYSTEM }
        // The marked message is searched across every node's messages, not only the current ones,
        // so a message on another branch still works. An unknown id ends the call.
        val sourceMessage = conversation.messageNodes.flatMap { it.messages }.firstOrNull { it.id == messageId } ?: return
        // Up to eight recent non-system messages, each cut to 600 characters and tagged with its
        // role name.
        val recentStory = messages.takeLast(8).joinToString("\n") { "[${it.role.name}]: ${it.toText().take(600)}" }
        val prompt = """
        你是用户画像访谈员。用户把下面这条消息标记为章节目标。请结合最近的剧情，反思用户想要什么，
        提出需要向用户确认的问题，给出候选偏好和候选章节意图。只输出一个 JSON 对象，不要解释：
        {"reflection":"","questions":[],"candidatePreferences":[{"id":"","category":"","preference":"","positiveExamples":[],"negativeExamples":[],"applicability":"","strength":0.5,"confidence":0.5,"signals":[]}],
        "candidateChapterIntent":{"shortGoal":"","requiredBeats":[],"blockedDecisions":[],"pacingState":"","openQuestions":[],"confidence":0.5},"readyToCommit":false,"riskNotes":[]}
        """.trimIndent() + "\n\n标记的消息：\n" + sourceMessage.toText() + "\n\n最近剧情：\n" + recentStory
        // Any failure other than cancellation is logged and ends the call with nothing stored.
        // Cancellation is rethrown so that cancelling the caller still works.
        val output = runCatching {
            val reply = requestPromptReply(providerManager.getProviderByType(setting), setting, prompt, model)
            jsonInstant.decodeFromString<ProfileClarifierOutput>(extractJsonObject(reply.rawTraceDelta()))
        }.onFailure {
            if (it is CancellationException) throw it
            Log.w(TAG, "profile interview failed", it)
        }.getOrNull() ?: return
        // List fields are stored as JSON strings. A missing chapter intent is stored as blank
        // text.
        val stringList = ListSerializer(String.serializer())
        val now = System.currentTimeMillis()
        // Each call stores a new session under a random id, so starting twice on the same message
        // creates two sessions.
        profileInterviewSessionRepository.upsert(
            ProfileInterviewSessionEntity(
                id = Uuid.random().toString(),
                conversationId = conversationId.toString(),
                branchPath = jsonInstant.encodeToString(stringList, currentBranchPath(conversation)),
                sourceType = "chapter_goal",
                sourceMessageId = messageId.toString(),
                reflection = output.reflection.trim(),
                questions = jsonInstant.encodeToString(stringList, output.questions),
                candidatePreferences = jsonInstant.encodeToString(output.candidatePreferences),
                candidateChapterIntent = output.candidateChapterIntent?.let { jsonInstant.encodeToString(it) }.orEmpty(),
                riskNotes = jsonInstant.encodeToString(stringList, output.riskNotes),
                createdAt = now,
            )
        )
    }

    private fun conversationFlowOf(conversationId: Uuid): MutableStateFlow<Conversation> {
        return conversationFlows.getOrPut(conversationId) {
            // The stored conversation is read before the flow is handed out, so no reader (and no
            // save made from what it read) sees an empty placeholder in place of a stored book.
            val stored = runBlocking { conversationRepository.getConversationById(conversationId) }
            // A conversation that isn't stored yet gets a flow holding a new Conversation with
            // only this id.
            MutableStateFlow(stored ?: Conversation(id = conversationId))
        }
    }

    // Reads the stored conversation, so background work starts from what was last saved.
    private suspend fun loadConversation(conversationId: Uuid): Conversation? {
        // A missing conversation returns null and leaves the flow's current value untouched.
        val stored = conversationRepository.getConversationById(conversationId) ?: return null
        publish(stored)
        return stored
    }

    // Sets the flow to a conversation just read or saved; a new flow starts from it, with no read of its own.
    private fun publish(conversation: Conversation) {
        conversationFlows.getOrPut(conversation.id) { MutableStateFlow(conversation) }.value = conversation
    }

    /**
     * Starts Idle for an id not seen before; the flow is kept for the service's lifetime.
     */
    private fun storyMemoryStatusOf(conversationId: Uuid) =
        storyMemoryStatusFlows.getOrPut(conversationId) { MutableStateFlow(StoryMemoryUpdateStatus.Idle) }

    /**
     * Works the same way for character-card status: Idle until the first job runs.
     */
    private fun characterCardStatusOf(conversationId: Uuid) =
        characterCardStatusFlows.getOrPut(conversationId) { MutableStateFlow(CharacterCardUpdateStatus.Idle) }

    // One story-memory job per conversation: a new one cancels the previous one and waits for it to stop.
    private fun launchStoryMemoryJob(
        conversationId: Uuid,
        block: suspend (Conversation) -> StoryMemoryUpdateOutcome,
    ): Job {
        val status = storyMemoryStatusOf(conversationId)
        // Read before launching, so the new job waits on the job that was registered at the time
        // of this call.
        val previous = storyMemoryJobs[conversationId]
        val job = scope.launch {
            // cancelAndJoin returns only after the old job has stopped, so its block is no longer
            // running when this job loads the conversation.
            previous?.cancelAndJoin()
            status.value = StoryMemoryUpdateStatus.Updating
            val conversation = loadConversation(conversationId)
            if (conversation == null) {
                status.value = StoryMemoryUpdateStatus.Failed
                return@launch
            }
            // Any non-cancellation error becomes Failed, so the status never stays on Updating
            // after the block throws.
            val outcome = try {
                block(conversation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "story memory job failed", e)
                StoryMemoryUpdateOutcome.Failed
            }
            // Cancellation skips this write, leaving whatever status cancelStoryMemoryScan or the
            // last progress callback set.
            status.value = outcome.toStatus()
        }
        // Replaces the previous entry, so the next launch or cancel targets this job.
        storyMemoryJobs[conversationId] = job
        return job
    }

    private fun launchCharacterCardJob(
        conversationId: Uuid,
        block: suspend (Conversation) -> Pair<List<CharacterCard>, CharacterCardUpdateResult>,
    ): Job = scope.launch {
        val status = characterCardStatusOf(conversationId)
        status.value = CharacterCardUpdateStatus.Updating
        val conversation = loadConversation(conversationId)
        if (conversation == null) {
            status.value = CharacterCardUpdateStatus.Failed
            return@launch
        }
        // If the block throws, the loaded cards are kept and Failed is reported, so nothing is
        // saved.
        val (cards, result) = try {
            block(conversation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "character card job failed", e)
            conversation.characterCards to CharacterCardUpdateResult.Failed
        }
        if (result is CharacterCardUpdateResult.Updated) {
            // Cards are written onto the latest stored conversation, so edits made meanwhile stay.
            val latest = loadConversation(conversationId) ?: conversation
            saveConversation(conversationId, latest.copy(characterCards = cards))
        }
        // Set after the save, so an Updated status appears only once the cards are stored.
        status.value = result.toStatus()
    }

    /**
     * Returns the active chapter if there is one. Otherwise creates a chapter numbered one past
     * the highest stored index (1 when none exist), starting at the first current message, and
     * stores it before returning. Example: chapters 1 and 2 stored with none active gives chapter
     * 3.
     */
    private suspend fun activeOrFirstChapter(conversation: Conversation, now: Long): BookChapterEntity {
        val conversationId = conversation.id.toString()
        bookChapterRepository.getActive(conversationId)?.let { return it }
        val chapter = BookChapterEntity(
            id = Uuid.random().toString(),
            conversationId = conversationId,
            chapterIndex = (bookChapterRepository.listByConversationId(conversationId).maxOfOrNull { it.chapterIndex } ?: 0) + 1,
            startMessageId = conversation.currentMessages.firstOrNull()?.id?.toString(),
            createdAt = now,
            updatedAt = now,
        )
        bookChapterRepository.upsert(chapter)
        return chapter
    }

    private suspend fun requestChapterSummary(conversation: Conversation, chapter: BookChapterEntity): ChapterSummaryOutput? {
        val (model, setting) = settingsStore.resolveChatModel() ?: return null
        val messages = conversation.currentMessages
        // Uses the same start rule as the fallback summary: the chapter's start message if it is
        // still present, else the first message.
        val startIndex = chapter.startMessageId
            ?.let { id -> messages.indexOfFirst { it.id.toString() == id } }
            ?.takeIf { it >= 0 }
            ?: 0
        val chapterText = conversationSourceText(messages.drop(startIndex))
        val prompt = """
        你是章节总结器。为第${chapter.chapterIndex}章写一个章节标题（4到12字）和一段简短总结。
        本章目标：${chapter.goal.ifBlank { "未设定" }}
        只输出一个 JSON 对象，不要解释：{"title":"","summary":""}
        """.trimIndent() + "\n\n本章内容：\n" + chapterText
        // A reply whose title and summary are both blank counts as no reply, so the caller falls
        // back. Cancellation is rethrown, not turned into null.
        return runCatching {
            val reply = requestPromptReply(providerManager.getProviderByType(setting), setting, prompt, model)
            jsonInstant.decodeFromString<ChapterSummaryOutput>(extractJsonObject(reply.rawTraceDelta()))
        }.onFailure {
            if (it is CancellationException) throw it
            Log.w(TAG, "chapter summary failed, using the fallback", it)
        }.getOrNull()?.takeIf { it.title.isNotBlank() || it.summary.isNotBlank() }
    }

}

/**
 * Copies the handler's progress snapshot field for field into the Scanning status: chunk and
 * message counts, the current chunk, the failed chunks and whether the scan can resume.
 */
private fun StoryMemoryScanProgressSnapshot.toScanningStatus() = StoryMemoryUpdateStatus.Scanning(
    completedChunks = completedChunks,
    totalChunks = totalChunks,
    completedMessages = completedMessages,
    totalMessages = totalMessages,
    currentChunk = currentChunk,
    isResumable = isResumable,
    failedChunks = failedChunks,
)

