/*
 * Maps each profile interview session to one row of a Room table, keyed by a string id and tied to
 * a conversation. List-like fields are kept as text defaulting to [].
 */
package me.quanebex.rikkahub.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index puts conversationId first, so a single conversation's sessions can be found
 * in updatedAt order.
 */
@Entity(
    tableName = "profile_interview_table",
    indices = [Index(value = ["conversationId", "updatedAt"])]
)
data class ProfileInterviewSessionEntity(
    @PrimaryKey
    val id: String,
    val conversationId: String,
    val branchPath: String = "[]",
    val sourceType: String = "",
    val sourceMessageId: String? = null,
    val reflection: String = "",
    val questions: String = "[]",
    val answerSummary: String = "",
    val candidatePreferences: String = "[]",
    val candidateChapterIntent: String = "",
    val riskNotes: String = "[]",
    val status: String = "interviewing",
    val createdAt: Long,
    val updatedAt: Long = createdAt,
)
