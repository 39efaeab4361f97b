/*
 * Serializable draft of a chapter's intent, with a goal, beats, blocked decisions and open
 * questions.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes; confidence starts at 0.5 and no
 * range is enforced.
 */
@Serializable
data class ChapterIntentDraft(
    val shortGoal: String = "",
    val requiredBeats: List<String> = emptyList(),
    val blockedDecisions: List<String> = emptyList(),
    val pacingState: String = "",
    val openQuestions: List<String> = emptyList(),
    val confidence: Float = 0.5f,
)
