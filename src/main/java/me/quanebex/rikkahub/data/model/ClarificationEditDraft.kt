/*
 * Serializable batch of edit changes with a reason; every property has a default, so none is
 * required.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClarificationEditDraft(
    val id: String = "",
    val reason: String = "",
    val changes: List<ClarificationEditChange> = emptyList(),
)
