package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

/**
 * AI 分析结果模型：从对话中提取的结构化偏好。
 */
@Serializable
internal data class AnalyzedPreference(
    val category: String = "",           // 偏好类别
    val summary: String = "",            // 对用户偏好的总结
    val evidence: String = "",           // 对应的反馈或对话引用
    val deviation: String = "",          // 偏差说明（当前偏离了什么标准）
    val confidence: Float = 0.5f,        // 置信度
    val scope: String = "all_characters", // 适用范围
    val patternType: String = "behavioral", // 模式类型
)

/**
 * The model's whole reply to a preference analysis: new patterns, and the summaries of stored
 * preferences it considers outdated.
 */
@Serializable
internal data class PreferenceAnalysisResult(
    val preferences: List<AnalyzedPreference> = emptyList(),
    val deprecated: List<String> = emptyList(),
)
