/*
 * Builds the story-memory context for a conversation's next generation. It reads chapter intent,
 * scene state, relationship facts, events and user preferences from their repositories and keeps
 * only rows that pass isBranchCompatible against currentBranchPath. Every score and relevance
 * check below reads the same query text, the last six non-system messages, so relevance is always
 * judged against the recent turn. When a sanitized scene still carries characters, a location or a
 * summary, relations, events and profiles are also narrowed to items tied to that turn. Otherwise
 * they are only ranked and capped. Duplicate candidates are collapsed to the newest row and
 * reported as warnings.
 */
package me.quanebex.rikkahub.service

import kotlin.math.min
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import me.quanebex.ai.core.MessageRole
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Holds only the five repositories and keeps no state between calls, so one instance can serve any
 * conversation.
 */
class BookStateResolver(
    private val sceneStateRepository: SceneStateRepository,
    private val relationshipFactRepository: RelationshipFactRepository,
    private val storyEventRepository: StoryEventRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
) {
    /**
     * Chapter intent and scene state take the newest row by updatedAt. Relationships keep one fact
     * per canonical pair, chosen by updatedAt and then confidence. Each list is sorted by its own
     * relevance score and capped at 12 relations, 10 events and 5 profiles.
     */
    suspend fun resolve(
        conversation: Conversation,
        relevantEvents: List<StoryEventEntity> = emptyList(),
    ): StoryMemoryPromptContext {
        val conversationId = conversation.id.toString()
        val branchPath = currentBranchPath(conversation)
        val resolverWarnings = mutableListOf<String>()
        // Only rows flagged isCurrent count. When several survive, the first after the descending
        // sort is used and the warning records how many there were.
        val chapterCandidates = chapterIntentRepository.listByConversationId(conversationId)
            .filter { it.isCurrent && isBranchCompatible(it.branchPath, branchPath) }
            .sortedByDescending { it.updatedAt }
        if (chapterCandidates.size > 1) {
            resolverWarnings += "检测到 ${chapterCandidates.size} 条当前章节意图，已采用最新一条"
        }
        val sceneCandidates = sceneStateRepository.listByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .sortedByDescending { it.updatedAt }
        if (sceneCandidates.size > 1) {
            resolverWarnings += "检测到多条分支兼容场景状态，已采用最新一条"
        }
        val queryText = generationQueryText(conversation)
        // Scene characters are kept only when some variant of the name appears in the recent text.
        // For example, a stored name with an interpunct still matches when the messages write it
        // without the dot or mention just one of its segments.
        val rawSceneState = sceneCandidates.firstOrNull()
        val rawSceneNames = rawSceneState?.presentCharacterNames?.let(::decodeResolverJsonList).orEmpty()
        val supportedSceneNames = rawSceneNames.filter { name ->
            isSceneNameSupportedByRecentText(name, queryText)
        }
        // Lowercased canonical names form the set that the relationship and event relevance checks
        // compare against.
        val currentSceneNames = supportedSceneNames
            .map { name -> canonicalCharacterName(name).lowercase() }
            .toSet()
        val sceneState = rawSceneState?.let { sanitizeSceneStateForCurrentTurn(it, rawSceneNames, supportedSceneNames) }
        // True only when a scene row exists and, after sanitizing, still has characters, a
        // location or a situation summary. False, including when there is no scene at all,
        // switches off the turn-relevance filters below, so every candidate is merely ranked.
        val hasSceneContext = sceneState?.let { scene ->
            currentSceneNames.isNotEmpty() || scene.locationLabel.isNotBlank() || scene.situationSummary.isNotBlank()
        } == true
        val relationshipCandidates = relationshipFactRepository.listCurrentByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
        // Grouping by relationshipPairKey of canonical names makes spelling variants of the same
        // pair, such as a bracketed note on one name, fall into one group.
        val relationCandidatesByPair = relationshipCandidates.groupBy { fact ->
            relationshipPairKey(
                canonicalCharacterName(fact.subjectName),
                canonicalCharacterName(fact.targetName),
            )
        }
        val relationshipFacts = relationCandidatesByPair.values
            .mapNotNull { candidates ->
                candidates.maxWithOrNull(compareBy<RelationshipFactEntity> { it.updatedAt }.thenBy { it.confidence })
            }
            .filter { fact -> !hasSceneContext || isRelationshipRelevantToCurrentTurn(fact, conversation, currentSceneNames) }
            .sortedWith(
                compareByDescending<RelationshipFactEntity> { relationRelevanceScore(it, conversation) }
                    .thenByDescending { it.updatedAt }
            )
            .take(RESOLVED_RELATION_LIMIT)
        // This counts groups, not extra rows: three facts for one pair add one to the count.
        val duplicateRelationshipPairs = relationCandidatesByPair.count { it.value.size > 1 }
        if (duplicateRelationshipPairs > 0) {
            resolverWarnings += "检测到 $duplicateRelationshipPairs 组重复当前关系，已按角色对收敛"
        }
        // A caller-supplied event list replaces the repository query entirely, but branch
        // filtering, id deduplication and relevance filtering still apply to it.
        val events = relevantEvents.ifEmpty {
            storyEventRepository.listImportantByConversationId(conversationId, limit = 30)
        }
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .distinctBy { it.id }
            .filter { event -> !hasSceneContext || isEventRelevantToCurrentTurn(event, conversation, currentSceneNames) }
            .sortedWith(
                compareByDescending<StoryEventEntity> { eventRelevanceScore(it, conversation) }
                    .thenByDescending { it.importance }
            )
            .take(RESOLVED_EVENT_LIMIT)
        // Profiles whose text (the preference, or the summary when the preference is blank)
        // exceeds 180 characters are dropped before scoring.
        val profileEntries = userPreferenceMemoryRepository.listActiveByConversationId(conversationId)
            .filter { isBranchCompatible(it.branchPath, branchPath) }
            .filter { profileText(it).length <= 180 }
            .filter { !hasSceneContext || isProfileRelevantToCurrentTurn(it, conversation) }
            .sortedWith(
                compareByDescending<UserPreferenceMemoryEntity> { profileRelevanceScore(it, conversation) }
                    .thenByDescending { it.strength + it.confidence }
            )
            .take(RESOLVED_PROFILE_LIMIT)
        return StoryMemoryPromptContext(
            chapterIntent = chapterCandidates.firstOrNull(),
            sceneState = sceneState,
            relationshipFacts = relationshipFacts,
            relevantEvents = events,
            userPreferences = profileEntries,
            shortTermSignals = extractShortTermSignals(conversation),
            warnings = resolverWarnings,
        )
    }

}

private const val RESOLVED_EVENT_LIMIT = 10

private const val RESOLVED_PROFILE_LIMIT = 5

private const val RESOLVED_RELATION_LIMIT = 12

private const val RESOLVED_SHORT_SIGNAL_LIMIT = 4

/**
 * 规范化角色名：去掉括号内容，并把常见写法统一为带间隔号的名称
 */
fun canonicalCharacterName(name: String): String {
    // The bracket regex is non-greedy and accepts full-width and ASCII brackets in any pairing, so
    // "Name（note）" becomes "Name". The replacements then map fixed spellings onto their interpunct
    // forms and map one descriptive phrase onto a name.
    val normalized = name.trim()
        .replace(Regex("[（(].*?[）)]"), "")
        .replace("香槟色长袍女士", "赫敏·格兰杰")
        .replace("赫敏格兰杰", "赫敏·格兰杰")
        .replace("德拉科马尔福", "德拉科·马尔福")
        .replace("金妮韦斯莱", "金妮·韦斯莱")
        .replace("罗恩韦斯莱", "罗恩·韦斯莱")
        .replace("哈利波特", "哈利·波特")
    // If stripping leaves nothing, as with a name that is entirely parenthetical, the trimmed
    // original is returned, so non-blank input never yields a blank name.
    return normalized.ifBlank { name.trim() }
}

// ==================== 关键词评分 ====================

/**
 * 计算关系事实与当前对话的相关性评分
 */
private fun relationRelevanceScore(
    fact: RelationshipFactEntity,
    conversation: Conversation,
): Double {
    val queryText = generationQueryText(conversation)
    val names = listOf(
        fact.subjectName,
        fact.targetName,
        canonicalCharacterName(fact.subjectName),
        canonicalCharacterName(fact.targetName),
    )
    // Each of the four names is counted separately and the match is case-sensitive. A raw name
    // identical to its canonical form therefore counts twice: subject and target both written
    // verbatim give 4 matches, adding 8.0 to confidence.
    val mentionScore = names.count { name ->
        name.isNotBlank() && queryText.contains(name)
    } * 2.0
    return fact.confidence + mentionScore
}

/**
 * 判断关系事实是否与当前回合相关
 */
private fun isRelationshipRelevantToCurrentTurn(
    fact: RelationshipFactEntity,
    conversation: Conversation,
    currentSceneNames: Set<String>,
): Boolean {
    // Names shorter than two characters are dropped so that short fragments cannot match by
    // accident in the case-insensitive check.
    val queryText = generationQueryText(conversation)
    val names = listOf(
        fact.subjectName,
        fact.targetName,
        canonicalCharacterName(fact.subjectName),
        canonicalCharacterName(fact.targetName),
    ).map { it.trim() }.filter { it.length >= 2 }

    // 名称出现在最近文本中则相关
    if (names.any { name -> queryText.contains(name, ignoreCase = true) }) {
        return true
    }

    // 名称出现在当前场景中则相关
    val subject = canonicalCharacterName(fact.subjectName).lowercase()
    val target = canonicalCharacterName(fact.targetName).lowercase()
    return subject in currentSceneNames || target in currentSceneNames
}

// ==================== 事件评分 ====================

/**
 * 计算事件与当前对话的相关性评分
 */
private fun eventRelevanceScore(
    event: StoryEventEntity,
    conversation: Conversation,
): Double {
    val queryText = generationQueryText(conversation)
    // Unlike the relevance check below, the scoring text includes the raw charactersInvolved JSON.
    // The tokenizer splits on its quotes, brackets and commas, so character names can also
    // overlap.
    val eventText = buildString {
        appendLine(event.title)
        appendLine(event.summary)
        appendLine(event.locationLabel)
        append(event.charactersInvolved)
    }
    val queryTokens = tokenizeForResolver(queryText)
    val eventTokens = tokenizeForResolver(eventText)
    // importance is weighted by 0.2, so importance 5 adds 1.0, which equals a complete token
    // overlap.
    return overlapScoreForResolver(queryTokens, eventTokens) + (event.importance * 0.2)
}

/**
 * 判断事件是否与当前回合相关
 */
private fun isEventRelevantToCurrentTurn(
    event: StoryEventEntity,
    conversation: Conversation,
    currentSceneNames: Set<String>,
): Boolean {
    val queryText = generationQueryText(conversation)
    val eventText = buildString {
        appendLine(event.title)
        appendLine(event.summary)
        append(event.locationLabel)
    }
    val overlap = overlapScoreForResolver(
        tokens = tokenizeForResolver(queryText),
        other = tokenizeForResolver(eventText),
    )
    // Any shared token, including a focus keyword present in both texts, is enough to count as
    // relevant.
    if (overlap > 0.0) {
        return true
    }

    // 参与角色出现在当前场景或最近文本中则相关
    val characters = decodeResolverJsonList(event.charactersInvolved)
        .map { canonicalCharacterName(it).lowercase() }
        .filter { it.isNotBlank() }
    // Decoded characters match when they are in the scene set or, at two characters or more,
    // appear anywhere in the recent text regardless of case.
    return characters.any { it in currentSceneNames } ||
            characters.any { name -> name.length >= 2 && queryText.contains(name, ignoreCase = true) }
}

// ==================== 用户偏好评分 ====================

/**
 * 计算用户偏好与当前对话的相关性评分
 */
private fun profileRelevanceScore(
    profile: UserPreferenceMemoryEntity,
    conversation: Conversation,
): Double {
    val queryText = generationQueryText(conversation)
    val profileText = buildString {
        appendLine(profile.category)
        appendLine(profile.preference)
        appendLine(profile.summary)
        append(profile.applicability)
    }
    val overlap = overlapScoreForResolver(
        tokens = tokenizeForResolver(queryText),
        other = tokenizeForResolver(profileText),
    )
    // The overlap term lies between 0 and 1, so strength and confidence usually dominate this
    // score.
    return profile.strength + (overlap) + profile.confidence
}

/**
 * 判断用户偏好是否与当前回合相关
 */
fun isProfileRelevantToCurrentTurn(
    profile: UserPreferenceMemoryEntity,
    conversation: Conversation,
): Boolean {
    val queryText = generationQueryText(conversation)
    val text = buildString {
        appendLine(profile.category)
        appendLine(profile.preference)
        appendLine(profile.summary)
        append(profile.applicability)
    }
    return overlapScoreForResolver(
        tokens = tokenizeForResolver(queryText),
        other = tokenizeForResolver(text),
    ) > 0.0
}

/**
 * 提取用户偏好的文本表示
 */
private fun profileText(profile: UserPreferenceMemoryEntity): String {
    // This is the same text that resolve measures against its 180-character limit.
    return profile.preference.ifBlank { profile.summary }.trim()
}

// ==================== 短期信号提取 ====================

/**
 * 从最近的用户消息中提取短期关注信号
 */
private fun extractShortTermSignals(conversation: Conversation): List<String> {
    // Only the last four user messages are read, a narrower window than the six-message query
    // text.
    val recentText = conversation.currentMessages
        .filter { it.role == MessageRole.USER }
        .takeLast(4)
        .joinToString("\n") { it.toText() }
    // Each check is a plain substring test, so the one-character clothing keyword fires inside any
    // longer word that contains it.
    val signals = buildList {
        if (recentText.contains("震惊") || recentText.contains("反应")) add("用户近期强调群体反应与情绪层次")
        if (recentText.contains("衣") || recentText.contains("服装") || recentText.contains("穿着")) add("用户近期强调服装与外观连续性")
        if (recentText.contains("心理") || recentText.contains("情绪")) add("用户近期强调心理与情绪合理性")
        if (recentText.contains("关系")) add("用户近期强调长期关系准确性")
        if (recentText.contains("目标") || recentText.contains("必经")) add("用户近期强调章节目标或必经点")
    }
    // Five signals can be produced but the cap is four, so when all five match, the last one is
    // dropped.
    return signals.distinct().take(RESOLVED_SHORT_SIGNAL_LIMIT)
}

// ==================== 工具函数 ====================

/**
 * 提取生成查询文本（取最近6条非系统消息）
 */
private fun generationQueryText(conversation: Conversation): String {
    // Messages of any role except system are kept. An empty conversation gives an empty string,
    // which makes every overlap zero and every name lookup false.
    return conversation.currentMessages
        .filter { it.role != MessageRole.SYSTEM }
        .takeLast(6)
        .joinToString("\n") { it.toText() }
}

/**
 * 判断场景名称是否在最近文本中被支持
 */
private fun isSceneNameSupportedByRecentText(
    name: String,
    recentText: String,
): Boolean {
    val normalized = canonicalCharacterName(name)
    // One-character names are never treated as supported, which keeps them out of the scene.
    if (normalized.length < 2) return false
    return characterNameVariantsForResolver(normalized).any { variant ->
        variant.length >= 2 && recentText.contains(variant, ignoreCase = true)
    }
}

/**
 * 清洗场景状态：过滤掉当前回合不支持的角色名和摘要
 */
fun sanitizeSceneStateForCurrentTurn(
    sceneState: SceneStateEntity,
    rawSceneNames: List<String>,
    supportedSceneNames: List<String>,
): SceneStateEntity {
    // A name is unsupported when its canonical form matches no supported name, ignoring case.
    val names = rawSceneNames.map(::canonicalCharacterName).filter { it.isNotBlank() }
    val unsupported = names.filter { name ->
        supportedSceneNames.none { supported ->
            canonicalCharacterName(supported).equals(name, ignoreCase = true)
        }
    }
    // Present names are always rewritten to the distinct supported list. Summaries survive only
    // when no variant of an unsupported name appears in them; otherwise they are blanked rather
    // than edited.
    if (unsupported.isEmpty()) {
        return sceneState.copy(
            presentCharacterNames = jsonInstant.encodeToString(supportedSceneNames.distinct()),
        )
    }
    return sceneState.copy(
        situationSummary = sceneState.situationSummary.takeIf { summary ->
            !containsUnsupportedSceneName(summary, unsupported)
        }.orEmpty(),
        physicalStateSummary = sceneState.physicalStateSummary.takeIf { summary ->
            !containsUnsupportedSceneName(summary, unsupported)
        }.orEmpty(),
        presentCharacterNames = jsonInstant.encodeToString(supportedSceneNames.distinct()),
    )
}

/**
 * 判断文本中是否包含不支持的角色名
 */
private fun containsUnsupportedSceneName(
    text: String,
    unsupported: List<String>,
): Boolean {
    if (text.isBlank()) return false
    return unsupported.any { name ->
        characterNameVariantsForResolver(name).any { variant ->
            variant.length >= 2 && text.contains(variant, ignoreCase = true)
        }
    }
}

/**
 * 获取角色名的所有变体（带/不带间隔号、按分隔符拆分的各段）
 */
private fun characterNameVariantsForResolver(name: String): Set<String> {
    // For "A·B", the set holds "A·B", "AB" and each segment of two or more characters.
    val normalized = name.trim()
    return buildSet {
        add(normalized)
        add(normalized.replace("·", ""))
        // The split happens on interpuncts, whitespace, ASCII or full-width slashes, commas and
        // enumeration commas.
        normalized.split(Regex("[·\\s/／,，、]+"))
            .map { it.trim() }
            .filter { it.length >= 2 }
            .forEach { add(it) }
    }.filter { it.isNotBlank() }.toSet()
}

/**
 * 对文本进行分词，同时识别预设关注点关键词
 */
private fun tokenizeForResolver(text: String): Set<String> {
    val normalized = text.lowercase()
    // The text is split on whitespace and common Chinese and ASCII punctuation. An unpunctuated
    // Chinese clause stays one token, so the focus keywords supply shared tokens that whole-clause
    // tokens would miss.
    val baseTokens = Regex("[\\s，。！？、；：,.!?;:'\"“”‘’（）()【】\\[\\]<>《》]+")
        .split(normalized)
        .map { it.trim() }
        .filter { it.length >= 2 }
        .toSet()
    val focusTokens = listOf(
        "服装", "衣着", "穿着", "外观", "妆容", "心理", "情绪", "关系", "对话", "台词", "动作", "姿态",
        "哲学", "信念", "边界", "节奏", "视角", "目标", "必经点", "场景", "地点", "悬念", "反转", "后果",
        "冲突", "亲密", "权力", "家族", "晚宴",
        "舞会",
    ).filter { keyword -> normalized.contains(keyword) }
    return baseTokens + focusTokens
}

/**
 * 计算两个 token 集合的重叠评分
 */
private fun overlapScoreForResolver(tokens: Set<String>, other: Set<String>): Double {
    // The empty check returns 0.0 before division, so coerceAtLeast below never changes the
    // result.
    if (tokens.isEmpty() || other.isEmpty()) return 0.0
    val intersection = tokens.intersect(other).size
    // The intersection is divided by the smaller set's size, giving a value from 0 to 1. For
    // example, 3 query tokens and 10 event tokens sharing 2 give 2/3 ≈ 0.67.
    return intersection / (min(tokens.size, other.size).coerceAtLeast(1)).toDouble()
}

/**
 * 将 JSON 解码为字符串列表（解析→清洗）
 */
private fun decodeResolverJsonList(payload: String): List<String> {
    // Malformed JSON yields an empty list instead of throwing, so a bad column only loses its
    // names.
    return runCatching {
        jsonInstant.decodeFromString<List<String>>(payload)
    }.getOrDefault(emptyList())
        .map { it.trim() }
        .filter(String::isNotBlank)
}
