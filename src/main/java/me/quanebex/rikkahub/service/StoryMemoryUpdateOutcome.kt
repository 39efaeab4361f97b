/*
 * Lists the ways a story memory update can end, where only Updated carries the resulting prompt
 * context, and the stages a story generation failure can name.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext

/** How one story memory update ended, before it becomes a [StoryMemoryUpdateStatus]. */
sealed class StoryMemoryUpdateOutcome {
    data class Updated(val context: StoryMemoryPromptContext) : StoryMemoryUpdateOutcome()
    data object Skipped : StoryMemoryUpdateOutcome()
    data object Failed : StoryMemoryUpdateOutcome()
    data object Timeout : StoryMemoryUpdateOutcome()
}

/** The step of story generation that a [StoryGenerationStatus.Failed] names. */
enum class StoryGenerationStage {
    PLANNING,
    WRITING,
    SUGGESTING,
}
