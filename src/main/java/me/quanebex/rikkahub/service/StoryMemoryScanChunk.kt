package me.quanebex.rikkahub.service

/**
 * One slice of a conversation (or of its events) sent to the model in a single request. The id is
 * built from the first and last message ids and the size, so the same slice gets the same id on the
 * next scan and a finished prefix can be skipped.
 */
data class StoryMemoryScanChunk(
    val id: String,
    val lastMessageId: String?,
    val messageCount: Int,
    val text: String,
)
