/*
 * Pairs a nullable planner output with an optional clarification gate output, which defaults to
 * null.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.ClarificationGateOutput
import me.quanebex.rikkahub.data.model.StoryPlannerOutput

private data class StoryPlannerLoopResult(
    val output: StoryPlannerOutput?,
    val clarification: ClarificationGateOutput? = null,
)
