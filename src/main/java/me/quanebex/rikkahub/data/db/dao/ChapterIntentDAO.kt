/*
 * Stores chapter intents per conversation and branch_path, with is_current flagging the intent in
 * force on a branch. Lists run in created_at order, and getCurrent reads the flagged row.
 * markOtherBranchItemsNotCurrent clears the flag on every other row of that branch, so after it
 * only exceptId can still be current.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity

@Dao
interface ChapterIntentDAO {
    @Query("SELECT * FROM chapter_intent ORDER BY conversation_id ASC, created_at ASC")
    fun listAllFlow(): Flow<List<ChapterIntentEntity>>

    @Query("SELECT * FROM chapter_intent WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    fun listByConversationIdFlow(conversationId: String): Flow<List<ChapterIntentEntity>>

    @Query("SELECT * FROM chapter_intent WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    suspend fun listByConversationId(conversationId: String): List<ChapterIntentEntity>

    /**
     * LIMIT 1 yields one row even if several carry is_current = 1; null when none does.
     */
    @Query("SELECT * FROM chapter_intent WHERE conversation_id = :conversationId AND branch_path = :branchPath AND is_current = 1 LIMIT 1")
    suspend fun getCurrent(conversationId: String, branchPath: String): ChapterIntentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ChapterIntentEntity)

    @Query("UPDATE chapter_intent SET is_current = 0 WHERE id = :id")
    suspend fun markNotCurrent(id: String)

    /**
     * The exceptId row keeps its flag as it is, and rows on other branches are untouched.
     */
    @Query("UPDATE chapter_intent SET is_current = 0 WHERE conversation_id = :conversationId AND branch_path = :branchPath AND id != :exceptId")
    suspend fun markOtherBranchItemsNotCurrent(conversationId: String, branchPath: String, exceptId: String)

    /**
     * Removes every intent of the conversation, whatever its branch or flag.
     */
    @Query("DELETE FROM chapter_intent WHERE conversation_id = :conversationId")
    suspend fun deleteByConversationId(conversationId: String)
}
