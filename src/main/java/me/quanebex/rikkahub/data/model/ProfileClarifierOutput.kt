/*
 * Serializable result of a profile clarifier step; every field has a default, so
 * kotlinx.serialization can decode payloads that omit any field, and the chapter intent stays null
 * when absent.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileClarifierOutput(
    val reflection: String = "",
    val questions: List<String> = emptyList(),
    val candidatePreferences: List<ProfileCandidateDraft> = emptyList(),
    val candidateChapterIntent: ProfileChapterIntentDraft? = null,
    val readyToCommit: Boolean = false,
    val riskNotes: List<String> = emptyList(),
)
