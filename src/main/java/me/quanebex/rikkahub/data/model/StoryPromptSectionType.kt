/*
 * Enumerates the kinds of section a story prompt can be built from. The enum is serializable, so
 * its values are stored by name.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class StoryPromptSectionType {
    EngineRules,
    ToolInstructions,
    OutputProtocol,
    StoryPlan,
    StyleRules,
    SceneFacts,
    ActiveCharacters,
    LorebookFacts,
    ModeOverlay,
}
