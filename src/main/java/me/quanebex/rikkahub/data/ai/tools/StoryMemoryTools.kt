/*
 * Builds four lookup tools bound to a single conversation, which a model can call to recall story
 * memory: a character's card, relationships and events; relationships among named characters;
 * events by keyword or character; and the current scene with chapter direction and user
 * preferences. Each tool's execute lambda fetches rows from the injected repositories, filters and
 * ranks them in memory, and returns one text part with Chinese section headers. Card and
 * relationship matching goes through the name-matching extensions at the end of the file, which
 * match loosely in either direction. Event matching compares names exactly, ignoring case, against
 * each event's JSON-encoded character list.
 */
package me.quanebex.rikkahub.data.ai.tools

import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import me.quanebex.ai.core.InputSchema
import me.quanebex.ai.core.Tool
import me.quanebex.ai.ui.UIMessagePart
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Holds only the injected repositories; every tool gets the conversation id from the caller and
 * captures it in its lambdas.
 */
class StoryMemoryTools(
    private val conversationRepository: ConversationRepository,
    private val relationshipFactRepository: RelationshipFactRepository,
    private val sceneStateRepository: SceneStateRepository,
    private val storyEventRepository: StoryEventRepository,
    private val chapterIntentRepository: ChapterIntentRepository,
    private val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
) {
    /**
     * Builds new Tool instances on each call, in a fixed order, all scoped to the same
     * conversation id string.
     */
    fun getToolsForConversation(conversationId: String): List<Tool> {
        return listOf(
            createLookupCharacterTool(conversationId),
            createLookupRelationshipsTool(conversationId),
            createLookupEventsTool(conversationId),
            createLookupSceneTool(conversationId),
        )
    }

    /**
     * A missing, null or blank character_name short-circuits to an error text part rather than
     * throwing, so the model sees the problem as an ordinary tool result.
     */
    private fun createLookupCharacterTool(conversationId: String): Tool {
        return Tool(
            name = "lookup_character",
            description = """
                Look up a character's relationship network and recent context.
                Use this when you need to understand who a character is connected to,
                what their relationships are, or what recent events involve them.
                """.trimIndent().replace("\n", " "),
            parameters = {
                InputSchema.Obj(
                    properties = buildJsonObject {
                        put("character_name", buildJsonObject {
                            put("type", "string")
                            // The example names inside this description string are sent to the
                            // model as part of the schema.
                            put("description", "The character name to look up (e.g. '赫敏', '德拉科')")
                        })
                    },
                    required = listOf("character_name"),
                )
            },
            execute = { params ->
                val characterName = params.jsonObject["character_name"]?.jsonPrimitive?.contentOrNull ?: ""
                if (characterName.isBlank()) {
                    listOf(UIMessagePart.Text("Error: character_name is required"))
                } else {
                    // Uuid.parse throws on a malformed id. runCatching turns that, or any failure
                    // in the lookup, into a null card, so the tool still reports relationships and
                    // events. The first card whose name, aliases or keywords loosely match the
                    // query is used.
                    val characterCard = runCatching {
                        conversationRepository.getConversationById(Uuid.parse(conversationId))
                            ?.characterCards
                            ?.firstOrNull { it.matchesCharacterName(characterName) }
                    }.getOrNull()

                    // A fact is kept when either side loosely matches the query, or when either
                    // side matches any name of the found card. A fact stored under an alias or
                    // keyword of the card is therefore still found. Only the first 10 in
                    // repository order are kept; no ranking is applied.
                    val relationships = relationshipFactRepository.listCurrentByConversationId(conversationId)
                        .filter {
                            it.subjectName.matchesLookupName(characterName) ||
                                it.targetName.matchesLookupName(characterName) ||
                                characterCard?.let { card -> card.matchesCharacterName(it.subjectName) } == true ||
                                characterCard?.let { card -> card.matchesCharacterName(it.targetName) } == true
                        }
                        .take(10)
                        .joinToString("\n") { entity ->
                            "- ${entity.subjectName} → ${entity.targetName} (${entity.relationType}): ${entity.summary}"
                        }

                    // The charactersInvolved field holds a JSON string array, and a row that fails
                    // to decode counts as involving nobody. The match here is exact apart from
                    // case and ignores card aliases, unlike the relationship filter above. The
                    // five events of highest importance are kept.
                    val recentEvents = storyEventRepository.listByConversationId(conversationId)
                        .filter { event ->
                            val involved = runCatching {
                                jsonInstant.decodeFromString<List<String>>(event.charactersInvolved)
                            }.getOrDefault(emptyList())
                            involved.any { it.equals(characterName, ignoreCase = true) }
                        }
                        .sortedByDescending { it.importance }
                        .take(5)
                        .joinToString("\n") { entity ->
                            "- [重要度${entity.importance}] ${entity.title}: ${entity.summary}"
                        }

                    // Each section is written only when it has content, and a placeholder line
                    // appears when none was written.
                    val result = buildString {
                        appendLine("=== $characterName ===")
                        if (characterCard != null) {
                            appendLine("角色卡：")
                            appendLine(characterCard.toLookupSummary())
                        }
                        if (relationships.isNotBlank()) {
                            // A blank separator line is added only if an earlier section was
                            // printed, so the output never starts with an empty line after the
                            // header.
                            if (characterCard != null) appendLine()
                            appendLine("关系：")
                            appendLine(relationships)
                        }
                        if (recentEvents.isNotBlank()) {
                            if (characterCard != null || relationships.isNotBlank()) appendLine()
                            appendLine("相关事件：")
                            appendLine(recentEvents)
                        }
                        if (characterCard == null && relationships.isBlank() && recentEvents.isBlank()) {
                            appendLine("（无记录）")
                        }
                    }
                    listOf(UIMessagePart.Text(result))
                }
            }
        )
    }

    /**
     * lookup_relationships accepts a list of names and returns every stored fact touching any of
     * them. It does not require that all the names appear in the same fact.
     */
    private fun createLookupRelationshipsTool(conversationId: String): Tool {
        return Tool(
            name = "lookup_relationships",
            description = """
                Look up the relationship between two or more characters.
                Use this when you need to understand how characters relate to each other.
                """.trimIndent().replace("\n", " "),
            parameters = {
                InputSchema.Obj(
                    properties = buildJsonObject {
                        put("character_names", buildJsonObject {
                            put("type", "array")
                            put("items", buildJsonObject { put("type", "string") })
                            put("description", "List of character names to look up")
                        })
                    },
                    required = listOf("character_names"),
                )
            },
            execute = { params ->
                val namesArray = params.jsonObject["character_names"]
                val characterNames = namesArray?.let {
                    // The raw JsonElement is serialized again and decoded as a list of strings. A
                    // bare string or a malformed value yields null, which falls through to the
                    // empty list and the error branch below.
                    runCatching { jsonInstant.decodeFromString<List<String>>(it.toString()) }.getOrNull()
                } ?: emptyList()

                if (characterNames.isEmpty()) {
                    listOf(UIMessagePart.Text("Error: character_names is required"))
                } else {
                    // Names are trimmed and lowercased once. A fact is kept when its lowercased
                    // subject or target contains any requested name. For example, "dra" matches
                    // "Draco Malfoy", but "Draco Malfoy" does not match a fact stored as "Draco".
                    // At most 15 facts are kept, in repository order.
                    val nameSet = characterNames.map { it.trim().lowercase() }.toSet()
                    val relationships = relationshipFactRepository.listCurrentByConversationId(conversationId)
                        .filter { entity ->
                            nameSet.any { name ->
                                entity.subjectName.lowercase().contains(name) ||
                                    entity.targetName.lowercase().contains(name)
                            }
                        }
                        .take(15)
                        .joinToString("\n") { entity ->
                            "- ${entity.subjectName} → ${entity.targetName} (${entity.relationType}): ${entity.summary}"
                        }

                    val result = buildString {
                        appendLine("=== 角色关系 ===")
                        if (relationships.isNotBlank()) appendLine(relationships)
                        else appendLine("（无相关记录）")
                    }
                    listOf(UIMessagePart.Text(result))
                }
            }
        )
    }

    /**
     * lookup_events has no required parameters. With neither parameter given, it returns the 10
     * events of highest importance. Both filters run before sorting, so the cap applies only to
     * matching events.
     */
    private fun createLookupEventsTool(conversationId: String): Tool {
        return Tool(
            name = "lookup_events",
            description = """
                Look up past story events by keyword or character involvement.
                Use this when you need to recall what happened before or find plot threads.
                """.trimIndent().replace("\n", " "),
            parameters = {
                InputSchema.Obj(
                    properties = buildJsonObject {
                        put("query", buildJsonObject {
                            put("type", "string")
                            put("description", "Keywords to search for in events")
                        })
                        put("character_name", buildJsonObject {
                            put("type", "string")
                            put("description", "Optional: filter events involving this character")
                        })
                    },
                )
            },
            execute = { params ->
                val query = params.jsonObject["query"]?.jsonPrimitive?.contentOrNull ?: ""
                val characterName = params.jsonObject["character_name"]?.jsonPrimitive?.contentOrNull ?: ""

                val events = storyEventRepository.listByConversationId(conversationId)
                    .filter { entity ->
                        // Filter by character if specified
                        if (characterName.isNotBlank()) {
                            // Uses the same decoding as lookup_character: an undecodable list
                            // matches no character, so such events drop out whenever
                            // character_name is given.
                            val involved = runCatching {
                                jsonInstant.decodeFromString<List<String>>(entity.charactersInvolved)
                            }.getOrDefault(emptyList())
                            involved.any { it.equals(characterName, ignoreCase = true) }
                        } else true
                    }
                    .filter { entity ->
                        // Filter by query keywords if specified
                        if (query.isNotBlank()) {
                            // The query is split on runs of whitespace, and an event is kept if
                            // any single word appears, ignoring case, in its title, summary or
                            // event type. For example, "ball duel" keeps an event titled "The
                            // duel" even though "ball" is absent.
                            val queryWords = query.split(Regex("\\s+")).filter { it.isNotBlank() }
                            val text = "${entity.title} ${entity.summary} ${entity.eventType}"
                            queryWords.any { word -> text.contains(word, ignoreCase = true) }
                        } else true
                    }
                    .sortedByDescending { it.importance }
                    .take(10)
                    .joinToString("\n") { entity ->
                        "- [重要度${entity.importance}][${entity.eventType}] ${entity.title}: ${entity.summary}"
                    }

                val result = buildString {
                    appendLine("=== 相关事件 ===")
                    if (events.isNotBlank()) {
                        appendLine(events)
                    } else {
                        appendLine("（未找到匹配事件）")
                    }
                }
                listOf(UIMessagePart.Text(result))
            }
        )
    }

    /**
     * lookup_scene takes an empty object schema and ignores its input. The last scene row in
     * repository order is treated as current. Among intents flagged as current, the one with the
     * latest updatedAt is used. At most the first five active preferences are listed.
     */
    private fun createLookupSceneTool(conversationId: String): Tool {
        return Tool(
            name = "lookup_scene",
            description = """
                Look up the current scene: time, location, situation, present characters,
                chapter direction, and user preferences. Use this to orient yourself.
                """.trimIndent().replace("\n", " "),
            parameters = {
                InputSchema.Obj(buildJsonObject {})
            },
            execute = {
                val currentScene = sceneStateRepository.listByConversationId(conversationId).lastOrNull()
                val currentIntent = chapterIntentRepository.listByConversationId(conversationId)
                    .filter { it.isCurrent }
                    .maxByOrNull { it.updatedAt }
                val preferences = userPreferenceMemoryRepository.listActiveByConversationId(conversationId)
                    .take(5)

                val result = buildString {
                    appendLine("=== 当前场景 ===")
                    // When a scene exists, time, location, situation and present characters are
                    // printed even if blank. Only the physical-state line is conditional.
                    if (currentScene != null) {
                        appendLine("时间：${currentScene.timeLabel}")
                        appendLine("地点：${currentScene.locationLabel}")
                        appendLine("局势：${currentScene.situationSummary}")
                        appendLine("在场角色：${currentScene.presentCharacterNames}")
                        if (currentScene.physicalStateSummary.isNotBlank()) {
                            appendLine("物理状态：${currentScene.physicalStateSummary}")
                        }
                    } else {
                        appendLine("（无场景记录）")
                    }

                    // The chapter header is printed whenever a current intent exists, even if both
                    // its goal and its pacing are blank and nothing follows the header.
                    if (currentIntent != null) {
                        appendLine()
                        appendLine("章节方向：")
                        if (currentIntent.shortGoal.isNotBlank()) appendLine("目标：${currentIntent.shortGoal}")
                        if (currentIntent.pacingState.isNotBlank()) appendLine("节奏：${currentIntent.pacingState}")
                    }

                    if (preferences.isNotEmpty()) {
                        appendLine()
                        appendLine("用户在意的点：")
                        // Each preference label falls back to preferenceType when category is
                        // blank, and its text falls back to summary when preference is blank.
                        preferences.forEach { entity ->
                            val type = entity.category.ifBlank { entity.preferenceType }
                            val pref = entity.preference.ifBlank { entity.summary }
                            appendLine("- [$type] $pref")
                        }
                    }
                }
                listOf(UIMessagePart.Text(result))
            }
        )
    }
}

/**
 * The query is trimmed first, and a blank query never matches. Otherwise the card matches when any
 * of its lookup names loosely matches the query.
 */
internal fun CharacterCard.matchesCharacterName(query: String): Boolean {
    val normalizedQuery = query.trim()
    if (normalizedQuery.isBlank()) return false

    return lookupNames()
        .any { it.matchesLookupName(normalizedQuery) }
}

/**
 * Collects the name, then the aliases, then the keywords, dropping blanks. distinct keeps the
 * first occurrence of each, so the main name, when not blank, always comes first.
 */
private fun CharacterCard.lookupNames(): List<String> {
    return listOf(name)
        .plus(aliases)
        .plus(keywords)
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Both strings are trimmed, then a match is accepted if they are equal, or if either contains the
 * other, ignoring case. For example, "Draco" and "Draco Malfoy" match in both argument orders. The
 * blank check matters because every string contains the empty string, so without it a blank side
 * would match everything.
 */
internal fun String.matchesLookupName(query: String): Boolean {
    val source = trim()
    val target = query.trim()
    if (source.isBlank() || target.isBlank()) return false
    return source.equals(target, ignoreCase = true) ||
        source.contains(target, ignoreCase = true) ||
        target.contains(source, ignoreCase = true)
}

/**
 * Emits one bullet for each non-blank field, with the field trimmed. The names line is left out
 * only when every name is blank. trimEnd removes the final newline, so the caller's appendLine
 * does not leave an empty line inside the card section.
 */
internal fun CharacterCard.toLookupSummary(): String {
    return buildString {
        val names = lookupNames()
        if (names.isNotEmpty()) {
            appendLine("- 名称/触发词：${names.joinToString("、")}")
        }
        if (fixedContent.isNotBlank()) {
            appendLine("- 身份/稳定设定：${fixedContent.trim()}")
        }
        if (relationshipContent.isNotBlank()) {
            appendLine("- 长期关系：${relationshipContent.trim()}")
        }
        if (outfitContent.isNotBlank()) {
            appendLine("- 衣着：${outfitContent.trim()}")
        }
        if (mentalContent.isNotBlank()) {
            appendLine("- 心理：${mentalContent.trim()}")
        }
        if (dynamicContent.isNotBlank()) {
            appendLine("- 最后出场快照：${dynamicContent.trim()}")
        }
    }.trimEnd()
}
