/*
 * Serializable holder for a reason string and a list of edit changes.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding succeed when either field is absent.
 */
@Serializable
private data class ClarificationStructuredEditOutput(
    val reason: String = "",
    val changes: List<ClarificationStructuredEditChange> = emptyList()
)
