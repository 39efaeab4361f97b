/*
 * Holds one structured planning result as a serializable data class, grouping scene and viewpoint
 * flags, narrative strategy text, focus lists, fixed facts and an outline. Every property has a
 * default, so an empty instance is valid.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, decoding JSON that omits a key gives false,
 * an empty string or an empty list instead of failing. Encoding leaves defaults out unless the
 * Json instance sets encodeDefaults.
 */
@Serializable
data class StoryPlannerOutput(
    // ── 用户指令识别 ──
    val sceneShift: Boolean = false,
    val viewpointShift: Boolean = false,

    // ── 输入理解 ──
    val inputReading: String = "",

    // ── 叙事战略 ──
    val narrativeFunction: String = "",
    val expansionStrategy: String = "",
    val narrativeValue: String = "",
    val detailBudget: String = "",

    // ── 戏剧目标 ──
    val dramaticQuestion: String = "",

    // ── 聚焦范围 ──
    val focusCharacters: List<String> = emptyList(),
    val focusItems: List<String> = emptyList(),

    // ── 骨架蓝图 ──
    val requiredDramaticAction: String = "",
    val mustIncludeLines: List<String> = emptyList(),

    // ── 零漂移护栏 ──
    val mustKeepFacts: List<String> = emptyList(),

    // ── 规划产物 ──
    val recalledMemories: List<String> = emptyList(),
    val storyOutline: List<String> = emptyList(),
    val endingBeat: String = "",
    val forbiddenDrift: List<String> = emptyList(),
    val writingGoal: String = "",

    val contextSummary: String = "",
    val activeRelationships: String = "",
    val recentKeyEvents: String = "",
    val userFocus: String = "",
    val chapterDirection: String = "",
    val keyCharacters: List<KeyCharacter> = emptyList(),
)
