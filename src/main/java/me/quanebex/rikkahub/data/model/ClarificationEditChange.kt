/*
 * Serializable single edit that names its target by type and id, with field and values defaulting
 * to empty.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClarificationEditChange(
    val targetType: ClarificationEditTargetType,
    val targetId: String,
    val field: String = "",
    val oldValue: String = "",
    val newValue: String = "",
)
