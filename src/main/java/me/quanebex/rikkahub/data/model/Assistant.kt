package me.quanebex.rikkahub.data.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/** A persona the user chats with, and how its story engine writes. */
@Serializable
data class Assistant(
    val id: Uuid = Uuid.random(),
    val name: String = "",
    val chatModelId: Uuid? = null,
    val temperature: Float? = null,
    val maxTokens: Int? = null,
    val systemPrompt: String = "",
    val storyMode: StoryMode = StoryMode.INTERACTIVE_NOVEL,
    val storyPromptProfileId: String = "",
    val allowConversationSystemPrompt: Boolean = false,
    val allowConversationPromptInjection: Boolean = false,
    val modeInjectionIds: Set<Uuid> = emptySet(),
    val lorebookIds: Set<Uuid> = emptySet(),
)
