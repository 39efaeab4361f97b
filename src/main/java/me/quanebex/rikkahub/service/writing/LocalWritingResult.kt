package me.quanebex.rikkahub.service.writing

import kotlinx.serialization.Serializable

/** Result of one local generation round. */
@Serializable
data class LocalWritingResult(
    val text: String,
    val critique: LocalCritique? = null,
    val continuityCheck: ContinuityCheckResult? = null,
)
