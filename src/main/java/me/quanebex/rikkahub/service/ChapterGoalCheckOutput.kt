/*
 * Decodes a yes/no verdict with its reason; absent fields default to false and empty.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

@Serializable
private data class ChapterGoalCheckOutput(
    val achieved: Boolean = false,
    val reason: String = "",
)
