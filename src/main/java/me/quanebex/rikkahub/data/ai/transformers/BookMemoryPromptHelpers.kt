/*
 * Text helpers that decode a JSON string array into trimmed non-blank entries, and collapse
 * whitespace with a length cap.
 */
package me.quanebex.rikkahub.data.ai.transformers

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import me.quanebex.rikkahub.utils.jsonInstant

internal fun decodeJsonList(payload: String): List<String> {
    return runCatching {
        jsonInstant.decodeFromString(ListSerializer(String.serializer()), payload)
    }.getOrDefault(emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

internal fun compactFactText(text: String, maxLength: Int): String {
    val normalized = text.trim().replace(Regex("\\s+"), " ")
    return if (normalized.length <= maxLength) {
        normalized
    } else {
        // A limit of 3 on "ab cd" takes "ab ", trims it and gives "ab...", so results can exceed
        // maxLength by three characters.
        normalized.take(maxLength).trimEnd() + "..."
    }
}
