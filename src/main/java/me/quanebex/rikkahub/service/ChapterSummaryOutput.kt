/*
 * Serializable title and summary; empty defaults let decoding accept input missing either field.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

@Serializable
data class ChapterSummaryOutput(
    val title: String = "",
    val summary: String = "",
)
