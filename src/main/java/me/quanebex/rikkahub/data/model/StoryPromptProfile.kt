package me.quanebex.rikkahub.data.model

/**
 * How the story engine writes for an assistant: its default engine prompt, output protocol and
 * style rules. The three texts come right after id and name, in this order, so a profile can be
 * written with the engine prompt named and the other two positional.
 */
data class StoryPromptProfile(
    val id: String,
    val name: String,
    val defaultEnginePrompt: String = "",
    val outputProtocol: String = "",
    val defaultStyleRules: String = "",
    val useLegacyEnginePromptFallback: Boolean = false,
) {
    /** A legacy profile builds no story sections: the assistant's own system prompt leads. */
    val legacyMode: Boolean
        get() = useLegacyEnginePromptFallback
}

/** One tagged block of the story prompt; higher priority comes first. */
data class StoryPromptSection(
    val sectionType: StoryPromptSectionType,
    val title: String,
    val content: String,
    val priority: Int,
)

/**
 * The story prompt for one turn: its sections (empty for a legacy profile) and the character cards
 * and world facts found active, which callers use in either mode.
 */
data class StoryPromptBuildResult(
    val profile: StoryPromptProfile,
    val sections: List<StoryPromptSection>,
    val activeCharacterCards: List<CharacterCard>,
    val activeLorebookFacts: List<LorebookFact>,
)

/** A triggered world-book entry's text, with the names of its book and entry. */
data class LorebookFact(
    val lorebookName: String,
    val entryName: String,
    val content: String,
)
