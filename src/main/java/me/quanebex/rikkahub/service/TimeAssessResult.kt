package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty so decoding succeeds when a field is absent.
 */
@Serializable
data class TimeAssessResult(
    val elapsed: String = "", // 过去时间，如 "3小时", "1天", "2周"
    val newStoryTime: String = "", // 更新后的故事时间
    val newLocation: String = "", // 更新后的地点（如果有变化）
    val reasoning: String = "", // 判定理由
)
