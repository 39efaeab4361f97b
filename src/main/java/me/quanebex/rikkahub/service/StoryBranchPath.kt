package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.Conversation

// Moved out of StoryMemoryUpdateHandler.kt, which does not build yet, for the preference agent.
fun currentBranchPath(conversation: Conversation): List<String> {
    return conversation.currentMessages.map { it.id.toString() }
}
