/*
 * Stores per-conversation user preference memories behind two separate switches: the isActive
 * flag, which deactivate clears, and the status text, which updateStatus sets. Each query reads a
 * different mix of the two, so whether a row shows up depends on which one was changed. Reads of
 * live preferences order by lastSeenAt and status-based lists order by updatedAt. upsertAll
 * replaces rows that share a primary key.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity

@Dao
interface UserPreferenceMemoryDAO {
    /**
     * This reads both the isActive flag and the status column, as UserPreferenceMemoryDAO_Impl does,
     * so a deactivated row is not listed.
     */
    @Query("SELECT * FROM user_preference_memory WHERE conversationId = :conversationId AND isActive = 1 AND status = 'active' ORDER BY lastSeenAt DESC")
    suspend fun listActiveByConversationId(conversationId: String): List<UserPreferenceMemoryEntity>

    /**
     * Checks isActive only, so a row given another status by updateStatus still appears while
     * isActive is 1.
     */
    @Query("SELECT * FROM user_preference_memory WHERE isActive = 1 ORDER BY lastSeenAt DESC")
    fun listActiveAllFlow(): Flow<List<UserPreferenceMemoryEntity>>

    @Query("SELECT * FROM user_preference_memory WHERE conversationId = :conversationId AND isActive = 1 ORDER BY lastSeenAt DESC")
    fun listActiveByConversationIdFlow(conversationId: String): Flow<List<UserPreferenceMemoryEntity>>

    /**
     * Hides only archived rows, so rows with isActive cleared still appear.
     */
    @Query("SELECT * FROM user_preference_memory WHERE conversationId = :conversationId AND status != 'archived' ORDER BY updatedAt DESC")
    fun listAllByConversationIdFlow(conversationId: String): Flow<List<UserPreferenceMemoryEntity>>

    /**
     * Requires active status without looking at isActive, so a deactivated row can still be a
     * candidate.
     */
    @Query("SELECT * FROM user_preference_memory WHERE conversationId = :conversationId AND status = 'active' ORDER BY updatedAt DESC")
    suspend fun listCandidatesByConversationId(conversationId: String): List<UserPreferenceMemoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<UserPreferenceMemoryEntity>)

    /**
     * Clears isActive only; status and updatedAt stay as they were, and listActiveByConversationId
     * no longer returns the row.
     */
    @Query("UPDATE user_preference_memory SET isActive = 0 WHERE id = :id")
    suspend fun deactivate(id: String)

    @Query("DELETE FROM user_preference_memory WHERE conversationId = :conversationId")
    suspend fun deleteByConversationId(conversationId: String)

    /**
     * Uses the same filter and order as listActiveAllFlow.
     */
    @Query("SELECT * FROM user_preference_memory WHERE isActive = 1 ORDER BY lastSeenAt DESC")
    fun listVisibleAllFlow(): Flow<List<UserPreferenceMemoryEntity>>

    /**
     * Leaves isActive untouched.
     */
    @Query("UPDATE user_preference_memory SET status = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, updatedAt: Long)

    @Query("SELECT * FROM user_preference_memory WHERE id IN (:ids)")
    suspend fun listByIds(ids: List<String>): List<UserPreferenceMemoryEntity>
}
