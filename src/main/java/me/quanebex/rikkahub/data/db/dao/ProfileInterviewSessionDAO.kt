/*
 * Declares Room queries on profile_interview_session: a conversation's sessions as a Flow or a
 * one-shot list, both sorted by interview_id descending, plus a replace-on-conflict upsert and a
 * lookup of a single row.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity

@Dao
interface ProfileInterviewSessionDAO {
    @Query("SELECT * FROM profile_interview_session WHERE conversation_id = :conversationId ORDER BY interview_id DESC")
    fun listByConversationIdFlow(conversationId: String): Flow<List<ProfileInterviewSessionEntity>>

    @Query("SELECT * FROM profile_interview_session WHERE conversation_id = :conversationId ORDER BY interview_id DESC")
    suspend fun listByConversationId(conversationId: String): List<ProfileInterviewSessionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ProfileInterviewSessionEntity)

    /**
     * Matches on the interview_id column and returns null when no row has that id.
     */
    @Query("SELECT * FROM profile_interview_session WHERE interview_id = :id LIMIT 1")
    suspend fun getById(id: String): ProfileInterviewSessionEntity?
}
