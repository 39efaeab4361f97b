/*
 * Declares the Room queries over the relationship_fact table: reads filtered by conversation, id
 * and status, a bulk insert that replaces on conflict, updates that clear is_current or change
 * status, and a delete by conversation. Every read defaults status to "active", so callers get
 * only active facts unless they pass another value. The Flow variants emit again when the table
 * changes.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity

@Dao
interface RelationshipFactDAO {
    @Query(
        "SELECT * FROM relationship_fact WHERE conversation_id = :conversationId " +
            "AND status = :status ORDER BY updated_at DESC"
    )
    fun listByConversationIdFlow(conversationId: String, status: String = "active"): Flow<List<RelationshipFactEntity>>

    @Query(
        "SELECT * FROM relationship_fact WHERE conversation_id = :conversationId " +
            "AND status = :status ORDER BY updated_at DESC"
    )
    suspend fun listByConversationId(conversationId: String, status: String = "active"): List<RelationshipFactEntity>

    /**
     * The status filter still applies here. By default, ids that belong to facts that are not
     * active are dropped from the result.
     */
    @Query("SELECT * FROM relationship_fact WHERE id IN (:ids) AND status = :status")
    suspend fun listByIds(ids: List<String>, status: String = "active"): List<RelationshipFactEntity>

    /**
     * Returns the current facts for a conversation, highest confidence first, with ties broken by
     * the newer updated_at. Example: if two rows have confidence 0.9 with updated_at 10 and 20 and
     * a third has 0.5, the order is the row at 20, then the row at 10, then the 0.5 row.
     */
    @Query(
        "SELECT * FROM relationship_fact WHERE conversation_id = :conversationId " +
            "AND status = :status AND is_current = 1 ORDER BY confidence DESC, updated_at DESC"
    )
    suspend fun listCurrentByConversationId(conversationId: String, status: String = "active"): List<RelationshipFactEntity>

    @Query("SELECT * FROM relationship_fact WHERE status = :status ORDER BY updated_at DESC")
    fun listAllFlow(status: String = "active"): Flow<List<RelationshipFactEntity>>

    @Query("SELECT * FROM relationship_fact WHERE status = :status AND is_current = 1 ORDER BY updated_at DESC")
    fun listCurrentAllFlow(status: String = "active"): Flow<List<RelationshipFactEntity>>

    /**
     * Any existing row that clashes on a unique key is replaced rather than causing the insert to
     * fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<RelationshipFactEntity>)

    /**
     * Clears is_current and sets updated_at on every row of the conversation, whatever its status.
     */
    @Query("UPDATE relationship_fact SET is_current = 0, updated_at = :timestamp WHERE conversation_id = :conversationId")
    suspend fun markAllNotCurrent(conversationId: String, timestamp: Long)

    @Query("UPDATE relationship_fact SET is_current = 0, updated_at = :timestamp WHERE id IN (:ids)")
    suspend fun markNotCurrentByIds(ids: List<String>, timestamp: Long)

    @Query("UPDATE relationship_fact SET status = :status, updated_at = :timestamp WHERE id IN (:ids)")
    suspend fun updateStatusByIds(ids: List<String>, status: String, timestamp: Long)

    /**
     * Matches rows whose whole source_message_ids value equals one of the given strings.
     */
    @Query(
        "UPDATE relationship_fact SET status = :status, updated_at = :timestamp " +
            "WHERE source_message_ids IN (:sourceMessageIds)"
    )
    suspend fun updateStatusBySourceMessageIds(
        sourceMessageIds: List<String>,
        status: String,
        timestamp: Long
    )

    /**
     * Removes the conversation's facts of every status, not only the active ones.
     */
    @Query("DELETE FROM relationship_fact WHERE conversation_id = :conversationId")
    suspend fun deleteByConversationId(conversationId: String)
}
