/*
 * Records memory scan progress by chunk and message; currentChunk defaults to completedChunks + 1,
 * so 3 completed gives 4.
 */
package me.quanebex.rikkahub.service

data class StoryMemoryScanProgressSnapshot(
    val completedChunks: Int,
    val totalChunks: Int,
    val completedMessages: Int,
    val totalMessages: Int,
    val currentChunk: Int = completedChunks + 1,
    val isResumable: Boolean = false,
    val failedChunks: Int = 0,
)
