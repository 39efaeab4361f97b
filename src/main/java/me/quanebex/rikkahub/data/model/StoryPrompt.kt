/*
 * Picks the engine prompt text for an assistant from its story mode, its stored prompt profile and
 * an optional per-conversation system prompt. The result is never null and is an empty string when
 * no source applies.
 */
package me.quanebex.rikkahub.data.model

fun Assistant.storyPromptProfile(): StoryPromptProfile {
    return StoryPromptProfiles.resolve(storyPromptProfileId)
}

fun resolveStoryEnginePrompt(
    assistant: Assistant,
    conversationSystemPrompt: String? = null,
): String {
    return when (assistant.storyMode) {
        StoryMode.INTERACTIVE_NOVEL -> assistant.storyPromptProfile().defaultEnginePrompt
        // Custom mode takes a non-blank conversation prompt even when
        // allowConversationSystemPrompt is false, then the assistant's own prompt. It never falls
        // back to the profile default.
        StoryMode.CUSTOM -> conversationSystemPrompt?.takeIf { it.isNotBlank() }
            ?: assistant.systemPrompt.takeIf { it.isNotBlank() }
            ?: ""
        StoryMode.LEGACY -> {
            val profile = assistant.storyPromptProfile()
            when {
                // Legacy mode uses the conversation prompt only when the flag allows it. Example:
                // flag off, conversation prompt "X" and a blank assistant prompt fall through to
                // the profile's default engine prompt.
                assistant.allowConversationSystemPrompt && !conversationSystemPrompt.isNullOrBlank() ->
                    conversationSystemPrompt
                assistant.systemPrompt.isNotBlank() -> assistant.systemPrompt
                profile.defaultEnginePrompt.isNotBlank() -> profile.defaultEnginePrompt
                else -> ""
            }
        }
    }
}
