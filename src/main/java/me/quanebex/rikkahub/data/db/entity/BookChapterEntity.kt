/*
 * Room row for one chapter in a conversation branch. It has an index over conversationId,
 * branchPath and chapterIndex that covers filtering by conversation and branch and ordering by
 * chapterIndex.
 */
package me.quanebex.rikkahub.data.db.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * 对话中的章节段。
 *
 * status 为 active 或 completed；完成时写入 completedAt。
 */
@Entity(
    tableName = "book_chapter",
    primaryKeys = ["id"],
    indices = [Index("conversationId", "branchPath", "chapterIndex")]
)
data class BookChapterEntity(
    val id: String,
    val conversationId: String,
    val branchPath: String = "[]",
    val chapterIndex: Int,
    val title: String = "",
    val summary: String = "",
    val goal: String = "",
    val startMessageId: String? = null,
    val endMessageId: String? = null,
    val status: String = STATUS_ACTIVE,
    val createdAt: Long,
    val completedAt: Long? = null,
    val updatedAt: Long,
) {
    /**
     * These are the status values, and the entity defaults to STATUS_ACTIVE.
     */
    companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_COMPLETED = "completed"
    }
}
