/*
 * Pairs a timeline label, title and summary with a lazy-list index.
 */
package me.quanebex.rikkahub.ui.pages.extensions

internal data class TimelineAnchor(
    val label: String,
    val lazyListIndex: Int,
    val title: String,
    val summary: String,
)
