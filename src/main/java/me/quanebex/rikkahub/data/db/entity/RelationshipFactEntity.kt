/*
 * Stores relationship facts between a named subject and a named target as rows of one Room table,
 * each scoped to a conversation. Card ids may be null, so a fact can rest on names alone.
 */
package me.quanebex.rikkahub.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "relationship_fact_table",
    indices = [Index(value = ["conversationId", "updatedAt"])]
)
/**
 * Unless given, a new fact has status active, confidence 0.5, isCurrent true and no validTo.
 * validFrom and updatedAt must always be supplied.
 */
data class RelationshipFactEntity(
    @PrimaryKey
    val id: String,
    val conversationId: String,
    val branchPath: String = "[]",
    val subjectCardId: String? = null,
    val subjectName: String,
    val targetCardId: String? = null,
    val targetName: String,
    val relationType: String = "",
    val summary: String = "",
    val confidence: Float = 0.5f,
    val sourceEventId: String? = null,
    val sourceMessageId: String? = null,
    val status: String = "active",
    val validFrom: Long,
    val validTo: Long? = null,
    val isCurrent: Boolean = true,
    val updatedAt: Long,
)
