/*
 * Declares the conversation queries Room implements: a list that re-emits on change, newest update
 * first, a lookup by id, and an upsert.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.ConversationEntity

@Dao
interface ConversationDAO {
    @Query("SELECT * FROM ConversationEntity ORDER BY update_at DESC")
    fun getAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM ConversationEntity WHERE id = :id")
    suspend fun getConversationById(id: String): ConversationEntity?

    @Upsert
    suspend fun upsert(conversation: ConversationEntity)
}
