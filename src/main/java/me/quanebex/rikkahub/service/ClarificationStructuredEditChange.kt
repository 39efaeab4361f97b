/*
 * Serializable single-field edit of a target, given as strings; each field may be absent when
 * decoded.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

@Serializable
internal data class ClarificationStructuredEditChange(
    val targetType: String = "",
    val targetId: String = "",
    val field: String = "",
    val newValue: String = "",
)
