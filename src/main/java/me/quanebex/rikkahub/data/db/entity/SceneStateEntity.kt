/*
 * Each row is a Room table row holding a scene snapshot for one conversation: the time, the place,
 * the situation, who is present and their physical state. The foreign key on conversationId means
 * that deleting the parent conversation row also deletes its scene rows. The indexes serve lookups
 * by conversation, by conversation plus branch path, by source message, by status and by update
 * time.
 */
package me.quanebex.rikkahub.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Conversation-scoped scene snapshot.
 */
@Entity(
    tableName = "scene_state_record",
    foreignKeys = [
        ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["conversationId"]),
        Index(value = ["conversationId", "branchPath"]),
        Index(value = ["sourceMessageId"]),
        Index(value = ["status"]),
        Index(value = ["updatedAt"])
    ]
)
/**
 * branchPath and presentCharacterNames are plain text columns that default to "[]", an empty list.
 * status defaults to "active". updatedAt has no default, so every caller must supply a timestamp.
 */
data class SceneStateEntity(
    @PrimaryKey
    val id: String,
    val conversationId: String,
    val branchPath: String = "[]",
    val sourceMessageId: String? = null,
    val status: String = "active",
    val timeLabel: String = "",
    val locationLabel: String = "",
    val situationSummary: String = "",
    val presentCharacterNames: String = "[]",
    val physicalStateSummary: String = "",
    val updatedAt: Long
)
