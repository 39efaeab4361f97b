/*
 * Models one chat as a book: an ordered list of turns, each a MessageNode holding alternative
 * UIMessages and the index of the one shown, kept beside the book's character cards, archived
 * memory messages, context summaries and story time and place strings. currentMessages walks the
 * nodes and takes each node's selected message, which yields the branch being read. Conversation
 * itself is not serializable; ConversationRepository stores its serializable lists as JSON
 * columns.
 */
package me.quanebex.rikkahub.data.model

import java.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.ui.UIMessage

/**
 * One chat, which is also one book: its message tree (one [MessageNode] per turn, each holding
 * the alternative messages of that turn) and the book's own state kept beside it.
 */
data class Conversation(
    val id: Uuid = Uuid.random(),
    val assistantId: Uuid = DEFAULT_ASSISTANT_ID,
    val title: String = "",
    val messageNodes: List<MessageNode> = emptyList(),
    val characterCardsEnabled: Boolean = true,
    val characterCards: List<CharacterCard> = emptyList(),
    val storyMemoryArchive: List<StoryMemoryArchivedMessage> = emptyList(),
    val storyContextSummaries: List<StoryContextSummary> = emptyList(),
    val storyEpoch: String = "",
    val currentStoryTime: String = "",
    val currentLocation: String = "",
    val createAt: Instant = Instant.now(),
    val updateAt: Instant = Instant.now(),
) {
    /** The selected message of every turn, in order: the branch the user is reading. */
    val currentMessages: List<UIMessage>
        get() = messageNodes.map { it.currentMessage }

    companion object {
        /**
         * Default for assistantId, so a conversation built without an assistant still points at
         * one fixed id.
         */
        val DEFAULT_ASSISTANT_ID: Uuid = Uuid.parse("0950e2dc-9bd5-4801-afa3-aa887aa36b4e")
    }
}

/** One turn of the chat: the messages written for it and which of them is selected. */
@Serializable
data class MessageNode(
    val id: Uuid = Uuid.random(),
    val messages: List<UIMessage>,
    val selectIndex: Int = 0,
) {
    /**
     * Indexes with selectIndex directly, so an empty messages list or an index outside 0 until
     * messages.size throws IndexOutOfBoundsException, and currentMessages throws with it.
     */
    val currentMessage: UIMessage
        get() = messages[selectIndex]
}

/** A message moved out of the live chat whose text story memory still reads. */
@Serializable
data class StoryMemoryArchivedMessage(
    val id: String,
    val role: MessageRole,
    val text: String,
)

/** A character of the book, with what the story engine keeps about them. */
@Serializable
data class CharacterCard(
    val id: Uuid = Uuid.random(),
    val name: String,
    val enabled: Boolean = true,
    val aliases: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val scanDepth: Int = 4,
    val fixedContent: String = "",
    val relationshipContent: String = "",
    val outfitContent: String = "",
    val mentalContent: String = "",
    val dynamicContent: String = "",
)
