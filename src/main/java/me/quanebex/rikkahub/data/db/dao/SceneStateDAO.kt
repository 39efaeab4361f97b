/*
 * Reads and writes scene_state rows through Room. Every read keeps only rows whose status equals
 * the given value, which defaults to "active", and lists the newest updatedAt first; the Flow
 * variants re-emit whenever the table changes. Status updates stamp updatedAt and leave the rows
 * in place, so a row set to another status drops out of the default reads. The delete queries
 * remove rows outright.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity

@Dao
interface SceneStateDAO {
    @Query("SELECT * FROM scene_state WHERE status = :status ORDER BY updatedAt DESC")
    fun listAllFlow(status: String = "active"): Flow<List<SceneStateEntity>>

    @Query("SELECT * FROM scene_state WHERE conversationId = :conversationId AND status = :status ORDER BY updatedAt DESC")
    fun listByConversationIdFlow(conversationId: String, status: String = "active"): Flow<List<SceneStateEntity>>

    @Query("SELECT * FROM scene_state WHERE conversationId = :conversationId AND status = :status ORDER BY updatedAt DESC")
    suspend fun listByConversationId(conversationId: String, status: String = "active"): List<SceneStateEntity>

    /**
     * Returns null both when no row has this id and when the row exists under a different status.
     */
    @Query("SELECT * FROM scene_state WHERE id = :id AND status = :status LIMIT 1")
    suspend fun getById(id: String, status: String = "active"): SceneStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sceneState: SceneStateEntity)

    /**
     * Matches rows across every conversation, and an empty id list changes no rows.
     */
    @Query("UPDATE scene_state SET status = :status, updatedAt = :timestamp WHERE sourceMessageId IN (:sourceMessageIds)")
    suspend fun updateStatusBySourceMessageIds(sourceMessageIds: List<String>, status: String, timestamp: Long)

    @Query("UPDATE scene_state SET status = :status, updatedAt = :timestamp WHERE id IN (:ids)")
    suspend fun updateStatusByIds(ids: List<String>, status: String, timestamp: Long)

    @Query("DELETE FROM scene_state WHERE conversationId = :conversationId")
    suspend fun deleteByConversationId(conversationId: String)

    /**
     * branchPath must equal the stored text exactly, so rows on other branches of the same
     * conversation are kept.
     */
    @Query("DELETE FROM scene_state WHERE conversationId = :conversationId AND branchPath = :branchPath")
    suspend fun deleteByConversationIdAndBranchPath(conversationId: String, branchPath: String)

    @Query("DELETE FROM scene_state WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
