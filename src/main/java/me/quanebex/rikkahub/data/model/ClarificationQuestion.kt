/*
 * Holds one clarification question as an immutable serializable record with its level, answer
 * type, options and source.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent key with that value.
 */
@Serializable
data class ClarificationQuestion(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val level: ClarificationQuestionLevel = ClarificationQuestionLevel.Light,
    val answerType: ClarificationAnswerType = ClarificationAnswerType.ChoiceWithFreeInput,
    val options: List<ClarificationOption> = emptyList(),
    val allowFreeInput: Boolean = true,
    val source: ClarificationQuestionSource = ClarificationQuestionSource.Manual,
    val resumeGateKey: String = "",
    val skipLabel: String = "跳过",
)
