package me.quanebex.rikkahub.data.ai.tools

import me.quanebex.rikkahub.data.model.CharacterCard

/**
 * A blank query never matches. Without this check, symmetric containment would treat an empty
 * query as matching any card.
 */
internal fun CharacterCard.matchesCharacterName(query: String): Boolean {
    val normalizedQuery = query.trim()
    if (normalizedQuery.isBlank()) return false

    return lookupNames()
        .any { it.matchesLookupName(normalizedQuery) }
}

/**
 * The name comes first. Blank entries are dropped, and duplicates are removed by exact,
 * case-sensitive equality, keeping the first occurrence.
 */
private fun CharacterCard.lookupNames(): List<String> {
    return listOf(name)
        .plus(aliases)
        .plus(keywords)
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Case-insensitive match in either direction: "ann" matches "Anna", and "Anna Lee" matches "anna".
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
 * Sections with blank content are omitted. A card with no names and no content yields "".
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
