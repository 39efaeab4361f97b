/*
 * Defines the marker for compressed-summary messages and the test that spots it.
 */
package me.quanebex.rikkahub.data.model

import me.quanebex.ai.ui.UIMessage

/**
 * The tag a message is wrapped in when it stands for older messages compressed into one of the
 * conversation's [StoryContextSummary] entries, in the same tag style as the story prompt
 * sections.
 */
const val STORY_CONTEXT_SUMMARY_TAG = "story_context_summary"

/**
 * True for a compressed-summary message. Its text only repeats what the summarized messages said,
 * so story memory scans skip it rather than record those events twice.
 */
fun UIMessage.isStoryMemoryCompressedSummary(): Boolean {
    // Only leading whitespace may come before the opening tag; "note <story_context_summary>" is
    // not a summary.
    return toText().trimStart().startsWith("<$STORY_CONTEXT_SUMMARY_TAG>")
}
