/*
 * Serializable story modes, each with a display label string.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class StoryMode(val label: String) {
    INTERACTIVE_NOVEL("文字冒险"),
    LEGACY("Legacy"),
    CUSTOM("自定义"),
}
