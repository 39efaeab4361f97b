/*
 * Stores story events per conversation through StoryEventDAO. Events are listed in several orders,
 * filtered by status or importance, and searched by embedding similarity. The vector search runs a
 * raw SQL query against the story_event table and returns ids with distances, not full entities.
 * listByIds can turn those ids into entities. Status and story-time updates stamp the current time
 * when called.
 */
package me.quanebex.rikkahub.data.repository

import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.StoryEventDAO
import me.quanebex.rikkahub.data.db.dao.StoryEventVectorHit
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

class StoryEventRepository(
    private val storyEventDAO: StoryEventDAO,
) {
    fun listAllFlow(): Flow<List<StoryEventEntity>> {
        return storyEventDAO.listAllFlow()
    }

    fun listPendingAllFlow(): Flow<List<StoryEventEntity>> {
        // The literal "pending" narrows this flow to events in that status.
        return storyEventDAO.listAllFlow("pending")
    }

    suspend fun listByConversationId(conversationId: String): List<StoryEventEntity> {
        return storyEventDAO.listByConversationId(conversationId)
    }

    fun listByConversationIdFlow(conversationId: String): Flow<List<StoryEventEntity>> {
        return storyEventDAO.listByConversationIdFlow(conversationId)
    }

    /**
     * A separate DAO query from listByConversationIdFlow, which is named for ordering by story
     * time; both take only the conversation id.
     */
    fun listByConversationIdStoryTimeFlow(conversationId: String): Flow<List<StoryEventEntity>> {
        return storyEventDAO.listByConversationIdStoryTimeFlow(conversationId)
    }

    suspend fun listImportantByConversationId(conversationId: String, limit: Int): List<StoryEventEntity> {
        // The limit is handed to the DAO unchanged, so the DAO query decides how many events come
        // back.
        return storyEventDAO.listImportantByConversationId(conversationId, limit)
    }

    suspend fun listByIds(ids: List<String>): List<StoryEventEntity> {
        // An empty id list returns an empty result without a DAO call.
        if (ids.isEmpty()) return emptyList()
        return storyEventDAO.listByIds(ids)
    }

    /**
     * Results are sorted by ascending distance, so the closest event comes first, and the distance
     * is returned as the score, where lower means closer. Events whose embedding is NULL are
     * excluded. For example, a limit of 5 yields at most five hits from this conversation.
     */
    suspend fun runVectorSearch(
        conversationId: String,
        queryEmbeddingBlob: ByteArray,
        limit: Int,
    ): List<StoryEventVectorHit> {
        // Bind order follows the placeholders: the embedding goes to the scan, the conversation id
        // to the WHERE clause, and the limit applies after that filter.
        return storyEventDAO.runVectorSearch(
            SimpleSQLiteQuery(
                """
                SELECT story_event.id AS id, v.distance AS score
                FROM vector_quantize_scan_stream('story_event', 'embedding_blob', ?) AS v
                JOIN story_event ON story_event.rowid = v.rowid
                WHERE story_event.conversation_id = ? AND story_event.embedding_blob IS NOT NULL
                ORDER BY v.distance ASC
                LIMIT ?
                """.trimIndent(),
                arrayOf(queryEmbeddingBlob, conversationId, limit),
            )
        )
    }

    suspend fun upsertAll(items: List<StoryEventEntity>) {
        storyEventDAO.upsertAll(items)
    }

    suspend fun updateStatus(ids: List<String>, status: String) {
        if (ids.isEmpty()) return
        // One current-time value is shared by all rows in the batch.
        storyEventDAO.updateStatusByIds(ids, status, System.currentTimeMillis())
    }

    suspend fun updateStatusBySourceMessageIds(sourceMessageIds: List<String>, status: String) {
        if (sourceMessageIds.isEmpty()) return
        storyEventDAO.updateStatusBySourceMessageIds(sourceMessageIds, status, System.currentTimeMillis())
    }

    /**
     * Overwrites both the story start time and the location label in one call, with the current
     * time as the update stamp.
     */
    suspend fun updateStoryTimeAndLocation(id: String, storyStartTime: String, locationLabel: String) {
        storyEventDAO.updateStoryTimeAndLocation(id, storyStartTime, locationLabel, System.currentTimeMillis())
    }

    suspend fun deleteByConversationId(conversationId: String) {
        storyEventDAO.deleteByConversationId(conversationId)
    }
}
