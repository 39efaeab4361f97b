/*
 * Holds one clarification decision as a serializable value: whether to ask, at what level, the
 * prompt text, the answer options or questions, and related hints.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field; an
 * empty object decodes to shouldAsk false, with empty text and empty option and question lists.
 */
@Serializable
data class ClarificationGateOutput(
    val shouldAsk: Boolean = false,
    val level: ClarificationQuestionLevel = ClarificationQuestionLevel.Light,
    val title: String = "",
    val description: String = "",
    val answerType: ClarificationAnswerType = ClarificationAnswerType.ChoiceWithFreeInput,
    val options: List<ClarificationOption> = emptyList(),
    val questions: List<ClarificationQuestion> = emptyList(),
    val allowFreeInput: Boolean = true,
    val reason: String = "",
    val suggestCarefulMode: Boolean = false,
    val intentGuess: String = "",
)
