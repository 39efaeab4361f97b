package me.quanebex.rikkahub.service.writing

import kotlinx.serialization.Serializable

/** Result of a critic round: either pass, or need revision with instruction. */
@Serializable
data class LocalCritique(
    val pass: Boolean,
    val mainIssue: String? = null,
    val problems: List<String> = emptyList(),
    val revisionInstruction: String? = null,
)
