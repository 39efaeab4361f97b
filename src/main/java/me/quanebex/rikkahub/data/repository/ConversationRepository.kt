/*
 * Loads and saves conversations through ConversationDAO, mapping between Conversation and the
 * ConversationEntity row. Ids become UUID strings and instants become epoch milliseconds; the
 * message tree and the card, archive and summary lists become JSON strings encoded with
 * jsonInstant. The private mappers at the bottom reverse each other, so a field added to
 * Conversation has to be added to both or it is dropped on save.
 */
package me.quanebex.rikkahub.data.repository

import java.time.Instant
import kotlin.uuid.Uuid
import me.quanebex.rikkahub.data.db.AppDatabase
import me.quanebex.rikkahub.data.db.dao.ConversationDAO
import me.quanebex.rikkahub.data.db.dao.FavoriteDAO
import me.quanebex.rikkahub.data.db.dao.MessageNodeDAO
import me.quanebex.rikkahub.data.db.entity.ConversationEntity
import me.quanebex.rikkahub.data.db.fts.MessageFtsManager
import me.quanebex.rikkahub.data.files.FilesManager
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Reads and stores whole conversations. The message tree and the book's lists travel as JSON in
 * the conversation's own row.
 */
class ConversationRepository(
    private val conversationDAO: ConversationDAO,
    private val messageNodeDAO: MessageNodeDAO,
    private val favoriteDAO: FavoriteDAO,
    private val database: AppDatabase,
    private val filesManager: FilesManager,
    private val messageFtsManager: MessageFtsManager,
) {
    suspend fun getConversationById(id: Uuid): Conversation? {
        // Null when no row has this id; bad JSON or a malformed id in the row throws from the
        // mapper rather than returning null.
        return conversationDAO.getConversationById(id.toString())?.toConversation()
    }

    suspend fun upsertConversation(conversation: Conversation) {
        // An upsert writes the whole row, so every list is replaced by this conversation's values;
        // updateAt is stored as given, not refreshed here.
        conversationDAO.upsert(conversation.toEntity())
    }
}

/**
 * Instant.ofEpochMilli restores millisecond precision only, so a loaded createAt can differ in its
 * sub-millisecond part from the Instant.now() it was saved from.
 */
private fun ConversationEntity.toConversation() = Conversation(
    id = Uuid.parse(id),
    assistantId = Uuid.parse(assistantId),
    title = title,
    messageNodes = jsonInstant.decodeFromString(messageNodes),
    characterCardsEnabled = characterCardsEnabled,
    characterCards = jsonInstant.decodeFromString(characterCards),
    storyMemoryArchive = jsonInstant.decodeFromString(storyMemoryArchive),
    storyContextSummaries = jsonInstant.decodeFromString(storyContextSummaries),
    storyEpoch = storyEpoch,
    currentStoryTime = currentStoryTime,
    currentLocation = currentLocation,
    createAt = Instant.ofEpochMilli(createAt),
    updateAt = Instant.ofEpochMilli(updateAt),
)

private fun Conversation.toEntity() = ConversationEntity(
    id = id.toString(),
    assistantId = assistantId.toString(),
    title = title,
    messageNodes = jsonInstant.encodeToString(messageNodes),
    createAt = createAt.toEpochMilli(),
    updateAt = updateAt.toEpochMilli(),
    characterCardsEnabled = characterCardsEnabled,
    characterCards = jsonInstant.encodeToString(characterCards),
    storyMemoryArchive = jsonInstant.encodeToString(storyMemoryArchive),
    storyContextSummaries = jsonInstant.encodeToString(storyContextSummaries),
    storyEpoch = storyEpoch,
    currentStoryTime = currentStoryTime,
    currentLocation = currentLocation,
)
