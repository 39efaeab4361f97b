/*
 * Models the chat messages the app stores and sends: an id, a role and an ordered list of parts. A
 * provider's reply comes back in the same types, wrapped in MessageChunk and UIMessageChoice.
 * Parts serialize with the "text" or "reasoning" type names.
 */
package me.quanebex.ai.ui

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import me.quanebex.ai.core.MessageRole

/** One chat message as the app shows and stores it: a role and its parts. */
@Serializable
data class UIMessage(
    val id: Uuid = Uuid.random(),
    val role: MessageRole,
    val parts: List<UIMessagePart>,
) {
    /** The message's text parts joined; reasoning is not part of the text. */
    fun toText(): String = parts.filterIsInstance<UIMessagePart.Text>().joinToString("\n") { it.text }

    /**
     * Shorthands that build a one-part text message with a fresh random id.
     */
    companion object {
        fun user(text: String) = UIMessage(role = MessageRole.USER, parts = listOf(UIMessagePart.Text(text)))

        fun assistant(text: String) = UIMessage(role = MessageRole.ASSISTANT, parts = listOf(UIMessagePart.Text(text)))
    }
}

@Serializable
sealed class UIMessagePart {
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : UIMessagePart()

    @Serializable
    @SerialName("reasoning")
    data class Reasoning(val reasoning: String) : UIMessagePart()
}

/** One answer of a provider: a whole message, or, while streaming, a delta. */
data class MessageChunk(
    val id: String = "",
    val model: String = "",
    val choices: List<UIMessageChoice>,
)

/**
 * parseChunk fills at most one of delta and message: delta when streaming, message otherwise.
 */
data class UIMessageChoice(
    val index: Int = 0,
    val delta: UIMessage? = null,
    val message: UIMessage? = null,
    val finishReason: String? = null,
)
