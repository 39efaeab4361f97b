/*
 * Models chapter progress as a closed set of states, so a when over them needs no else branch.
 */
package me.quanebex.rikkahub.service

sealed class ChapterProgressStatus {
    data object Idle : ChapterProgressStatus()
    data object Completing : ChapterProgressStatus()
    data class SuggestingEnd(
        val chapterId: String,
        val chapterIndex: Int,
        val goal: String,
        val reason: String,
    ) : ChapterProgressStatus()
    /**
     * Like SuggestingEnd, it names the chapter by id and index, but it carries a proposed title
     * and summary instead of a goal and reason.
     */
    data class ConfirmingEnd(
        val chapterId: String,
        val chapterIndex: Int,
        val suggestedTitle: String,
        val suggestedSummary: String,
    ) : ChapterProgressStatus()
    data class Completed(val message: String) : ChapterProgressStatus()
    data class Failed(val message: String) : ChapterProgressStatus()
}
