/*
 * Serializable continuity-check verdict: pass flag, hard errors and an optional fix instruction.
 */
package me.quanebex.rikkahub.service.writing

import kotlinx.serialization.Serializable

@Serializable
data class ContinuityCheckResult(
    val pass: Boolean,
    val hardErrors: List<String> = emptyList(),
    val fixInstruction: String? = null,
)
