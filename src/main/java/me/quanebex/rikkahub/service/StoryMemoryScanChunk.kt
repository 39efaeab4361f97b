package me.quanebex.rikkahub.service

/**
 * One slice of a conversation (or of its timeline) sent to the model in a single scan call.
 * [id] names the slice by its first and last message ids and its size, so progress can resume.
 */
data class StoryMemoryScanChunk(
    val id: String,
    val lastMessageId: String?,
    val messageCount: Int,
    val text: String,
)
