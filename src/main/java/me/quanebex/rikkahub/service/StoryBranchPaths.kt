package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.utils.jsonInstant

/*
 * Branch-path and relationship-pair rules that BookStateResolver shares with the story memory
 * update. They are written in StoryMemoryUpdateHandler.kt, which is not yet part of this branch's
 * build; these copies keep the resolver building until it is. When that file joins the build,
 * delete this file: the definitions are the same.
 */

fun currentBranchPath(conversation: Conversation): List<String> {
    return conversation.currentMessages.map { it.id.toString() }
}

// A stored branch path is compatible when it is a prefix of the current path.
fun isBranchCompatible(
    candidateBranchPathJson: String,
    currentBranchPath: List<String>,
): Boolean {
    val candidate = runCatching {
        jsonInstant.decodeFromString<List<String>>(candidateBranchPathJson)
    }.getOrDefault(emptyList())
    if (candidate.isEmpty()) return true
    if (candidate.size > currentBranchPath.size) return false
    return candidate.indices.all { index -> candidate[index] == currentBranchPath[index] }
}

fun relationshipPairKey(subjectName: String, targetName: String): String {
    return "${subjectName.trim().lowercase()}->${targetName.trim().lowercase()}"
}
