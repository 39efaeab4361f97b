/*
 * Each row is a Room table row recording one story event in a conversation, with a title, a
 * summary, the characters involved, a location, an importance score and an event type. An optional
 * embedding can be stored as raw bytes, as JSON text, or both, along with the id of the model that
 * produced it and its dimension. Rows cascade-delete with their parent conversation.
 */
package me.quanebex.rikkahub.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Single-column indexes cover each field the table is filtered or sorted on, from message links
 * and status to importance, type, embedding model and creation time.
 */
@Entity(
    tableName = "story_event_record",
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
        Index(value = ["messageNodeId"]),
        Index(value = ["sourceMessageId"]),
        Index(value = ["status"]),
        Index(value = ["importance"]),
        Index(value = ["eventType"]),
        Index(value = ["embeddingModelId"]),
        Index(value = ["createdAt"])
    ]
)
/**
 * updatedAt defaults to the createdAt passed in the same call, so an event built with createdAt =
 * 1000 and no updatedAt gets updatedAt = 1000. All four embedding fields are nullable, so an event
 * may carry no embedding at all.
 */
data class StoryEventEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val branchPath: String = "[]", // JSON array
    val messageNodeId: String? = null,
    val sourceMessageId: String? = null,
    val status: String = "active",
    val title: String = "",
    val summary: String = "",
    val charactersInvolved: String = "[]", // JSON array
    val locationLabel: String = "",
    val importance: Int = 0,
    val eventType: String = "",
    val embeddingBlob: ByteArray? = null,
    val embeddingJson: String? = null,
    val embeddingModelId: String? = null,
    val embeddingDimension: Int? = null,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val storyStartTime: String = ""
)
