/*
 * Models the states a story generation run can report as a sealed hierarchy, so a `when` over it
 * can cover every case without an else branch.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.StoryPlannerInput
import me.quanebex.rikkahub.data.model.StoryPlannerOutput

sealed class StoryGenerationStatus {
    data object Idle : StoryGenerationStatus()
    data class Planning(val plannerInput: StoryPlannerInput? = null) : StoryGenerationStatus()
    data class Writing(val plannerOutput: StoryPlannerOutput? = null) : StoryGenerationStatus()
    /**
     * Suggesting and Completed require a planner output, whereas Planning, Writing and Failed
     * allow null.
     */
    data class Suggesting(val plannerOutput: StoryPlannerOutput) : StoryGenerationStatus()
    data class Completed(val plannerOutput: StoryPlannerOutput) : StoryGenerationStatus()
    data class Failed(
        val stage: StoryGenerationStage,
        val plannerOutput: StoryPlannerOutput? = null
    ) : StoryGenerationStatus()
}
