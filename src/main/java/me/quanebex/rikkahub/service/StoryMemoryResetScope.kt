/*
 * Lists the memory categories a reset can target, each with a Chinese display label.
 */
package me.quanebex.rikkahub.service

enum class StoryMemoryResetScope(
    val displayName: String,
) {
    RELATIONSHIPS("关系"),
    EVENTS("故事事件"),
    SCENES("场景"),
    CHAPTER_INTENTS("章节意图"),
    USER_PROFILES("用户画像"),
    ;

    companion object {
        /**
         * The default selection includes all five entries.
         */
        val defaultScopes: Set<StoryMemoryResetScope> = StoryMemoryResetScope.entries.toSet()
    }
}
