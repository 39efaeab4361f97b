/*
 * Reads and writes book_chapter rows through Room, grouped by conversation_id and ordered by
 * chapter_index, with status 'active' marking a conversation's open chapter.
 * completeActiveChapters moves every active row of a conversation to 'completed', so calling it
 * before upserting a new active chapter leaves one active row for getActive.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity

@Dao
interface BookChapterDAO {
    /**
     * Sorts by conversation first, so each conversation's chapters sit together in chapter_index
     * order.
     */
    @Query("SELECT * FROM book_chapter ORDER BY conversation_id ASC, chapter_index ASC")
    fun listAllFlow(): Flow<List<BookChapterEntity>>

    /**
     * Room re-emits the list on each change to book_chapter; an unknown conversationId emits an
     * empty list.
     */
    @Query("SELECT * FROM book_chapter WHERE conversation_id = :conversationId ORDER BY chapter_index ASC")
    fun listByConversationIdFlow(conversationId: String): Flow<List<BookChapterEntity>>

    @Query("SELECT * FROM book_chapter WHERE conversation_id = :conversationId ORDER BY chapter_index ASC")
    suspend fun listByConversationId(conversationId: String): List<BookChapterEntity>

    /**
     * With no ORDER BY, which active row comes back is unspecified if several exist; null when
     * none is active.
     */
    @Query("SELECT * FROM book_chapter WHERE conversation_id = :conversationId AND status = 'active' LIMIT 1")
    suspend fun getActive(conversationId: String): BookChapterEntity?

    @Query("SELECT * FROM book_chapter WHERE id = :id")
    suspend fun getById(id: String): BookChapterEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: BookChapterEntity)

    /**
     * Only rows still 'active' change, so completed chapters keep their first completed_at.
     */
    @Query(
        "UPDATE book_chapter SET status = 'completed', completed_at = :completedAt, updated_at = :updatedAt " +
            "WHERE conversation_id = :conversationId AND status = 'active'"
    )
    suspend fun completeActiveChapters(conversationId: String, completedAt: Long, updatedAt: Long)

    /**
     * An unknown id updates no row and raises no error.
     */
    @Query("UPDATE book_chapter SET goal = :goal, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateGoal(id: String, goal: String, updatedAt: Long)
}
