/*
 * Represents each state of a story memory update: idle, updating, chunked scanning progress, an
 * updated prompt context, or a skipped, failed, canceled or timed-out end.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext

sealed class StoryMemoryUpdateStatus {
    data object Idle : StoryMemoryUpdateStatus()
    data object Updating : StoryMemoryUpdateStatus()
    /**
     * currentChunk defaults to one past completedChunks, so with 2 of 5 chunks done it reports
     * chunk 3.
     */
    data class Scanning(
        val completedChunks: Int,
        val totalChunks: Int,
        val completedMessages: Int,
        val totalMessages: Int,
        val currentChunk: Int = completedChunks + 1,
        val isResumable: Boolean = false,
        val failedChunks: Int = 0,
    ) : StoryMemoryUpdateStatus()
    data class Updated(val context: StoryMemoryPromptContext) : StoryMemoryUpdateStatus()
    data object Skipped : StoryMemoryUpdateStatus()
    data object Failed : StoryMemoryUpdateStatus()
    data object Canceled : StoryMemoryUpdateStatus()
    data object Timeout : StoryMemoryUpdateStatus()
}
