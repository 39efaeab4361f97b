/*
 * Final story text with its review outcome and any rejection reason.
 */
package me.quanebex.rikkahub.service.writing

data class FastStoryResult(
    val text: String,
    val reviewPassed: Boolean,
    val reviewReason: String?,
)
