/*
 * Gives Room access to story_event rows. Reads filter on status, which defaults to "active", and
 * the Flow queries re-emit when the table changes. upsertAll replaces any row with a matching
 * primary key. Status updates act as a soft removal and stamp updatedAt, while
 * deleteByConversationId removes rows outright. runVectorSearch passes a caller-built query
 * straight to Room and maps the result rows to StoryEventVectorHit.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

@Dao
interface StoryEventDAO {
    @Query("SELECT * FROM story_event WHERE status = :status ORDER BY updatedAt DESC")
    fun listAllFlow(status: String = "active"): Flow<List<StoryEventEntity>>

    @Query("SELECT * FROM story_event WHERE conversationId = :conversationId AND status = :status ORDER BY updatedAt DESC")
    fun listByConversationIdFlow(conversationId: String, status: String = "active"): Flow<List<StoryEventEntity>>

    @Query("SELECT * FROM story_event WHERE conversationId = :conversationId AND status = :status ORDER BY updatedAt DESC")
    suspend fun listByConversationId(conversationId: String, status: String = "active"): List<StoryEventEntity>

    /**
     * Rows whose storyStartTime is blank or only whitespace sort last. The rest sort by
     * storyStartTime as text, with ties broken by the oldest updatedAt; for example, start times
     * "B", " " and "A" come back as "A", "B", " ".
     */
    @Query(
        """
        SELECT * FROM story_event
        WHERE conversationId = :conversationId AND status = :status
        ORDER BY
            CASE WHEN TRIM(storyStartTime) = '' THEN 1 ELSE 0 END,
            storyStartTime ASC,
            updatedAt ASC
        """
    )
    fun listByConversationIdStoryTimeFlow(conversationId: String, status: String = "active"): Flow<List<StoryEventEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<StoryEventEntity>)

    /**
     * Matches by id alone, so the row's status is not checked, and both fields are overwritten
     * together.
     */
    @Query(
        """
        UPDATE story_event
        SET storyStartTime = :storyStartTime, locationLabel = :locationLabel, updatedAt = :timestamp
        WHERE id = :id
        """
    )
    suspend fun updateStoryTimeAndLocation(
        id: String,
        storyStartTime: String,
        locationLabel: String,
        timestamp: Long,
    )

    @Query("UPDATE story_event SET status = :status, updatedAt = :timestamp WHERE sourceMessageId IN (:sourceMessageIds)")
    suspend fun updateStatusBySourceMessageIds(sourceMessageIds: List<String>, status: String, timestamp: Long)

    @Query("UPDATE story_event SET status = :status, updatedAt = :timestamp WHERE id IN (:ids)")
    suspend fun updateStatusByIds(ids: List<String>, status: String, timestamp: Long)

    @Query("DELETE FROM story_event WHERE conversationId = :conversationId")
    suspend fun deleteByConversationId(conversationId: String)

    /**
     * importance must equal the literal 'IMPORTANT' exactly. Returns at most limit rows, newest
     * updatedAt first.
     */
    @Query("SELECT * FROM story_event WHERE conversationId = :conversationId AND status = :status AND importance = 'IMPORTANT' ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun listImportantByConversationId(conversationId: String, limit: Int, status: String = "active"): List<StoryEventEntity>

    /**
     * Ids with no row, or with a row under another status, are left out, and the result order is
     * not tied to the order of ids.
     */
    @Query("SELECT * FROM story_event WHERE id IN (:ids) AND status = :status")
    suspend fun listByIds(ids: List<String>, status: String = "active"): List<StoryEventEntity>

    // Vector search over story events; the caller supplies the raw query.
    @RawQuery
    suspend fun runVectorSearch(query: SupportSQLiteQuery): List<StoryEventVectorHit>
}
