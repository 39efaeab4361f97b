/*
 * Models each state a profile clarification can be in as a sealed class, so a `when` over it can
 * cover every case without an else branch; data objects mark states with no payload, while data
 * classes carry the question, session text, candidates or edit draft for that state.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.ClarificationEditDraft
import me.quanebex.rikkahub.data.model.ClarificationQuestion
import me.quanebex.rikkahub.data.model.ProfileCandidateDraft
import me.quanebex.rikkahub.data.model.ProfileChapterIntentDraft

sealed class ProfileClarificationStatus {
    data object Idle : ProfileClarificationStatus()
    /**
     * If only `question` is given, `questions` becomes a one-item list holding it.
     */
    data class QuestionReady(
        val question: ClarificationQuestion,
        val questions: List<ClarificationQuestion> = listOf(question),
        val reason: String = "",
        val suggestCarefulMode: Boolean = false,
        val blocking: Boolean = true,
    ) : ProfileClarificationStatus()
    data class Interviewing(
        val sessionId: String,
        val reflection: String = "",
        val questions: List<String> = emptyList(),
    ) : ProfileClarificationStatus()
    /**
     * Unlike `QuestionReady` and `ModificationDraftReady`, this state defaults `blocking` to
     * false.
     */
    data class CandidateReady(
        val sessionId: String,
        val reflection: String,
        val questions: List<String>,
        val candidates: List<ProfileCandidateDraft>,
        val chapterIntent: ProfileChapterIntentDraft? = null,
        val riskNotes: List<String> = emptyList(),
        val blocking: Boolean = false,
    ) : ProfileClarificationStatus()
    data class ModificationDraftReady(
        val draft: ClarificationEditDraft,
        val blocking: Boolean = true,
    ) : ProfileClarificationStatus()
    data object Applying : ProfileClarificationStatus()
    /**
     * `Completed` and `Failed` each hold a single text value.
     */
    data class Completed(val summary: String) : ProfileClarificationStatus()
    data class Failed(val reason: String) : ProfileClarificationStatus()
}
