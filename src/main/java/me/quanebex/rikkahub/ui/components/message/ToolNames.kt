/*
 * Holds the string identifiers of chat tools as internal compile-time constants, so the message
 * components in this package match on one shared spelling.
 */
package me.quanebex.rikkahub.ui.components.message

internal object ToolNames {
    const val SEARCH_WEB = "search_web"
    const val SCRAPE_WEB = "scrape_web"
    const val GET_TIME_INFO = "get_time_info"
    const val LOOKUP_SCENE = "lookup_scene"
    const val LOOKUP_CHARACTER = "lookup_character"
    const val LOOKUP_RELATIONSHIPS = "lookup_relationships"
    const val LOOKUP_EVENTS = "lookup_events"
    const val ASK_USER = "ask_user"
    /**
     * Several values differ from their constant names, e.g. CLIPBOARD is "clipboard_tool" and TTS
     * is "text_to_speech".
     */
    const val CLIPBOARD = "clipboard_tool"
    const val TTS = "text_to_speech"
    const val MEMORY = "memory_tool"
    const val USE_SKILL = "use_skill"
}
