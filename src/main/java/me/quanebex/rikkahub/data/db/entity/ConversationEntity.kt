package me.quanebex.rikkahub.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One conversation row. The message tree and the book's lists are kept as JSON text; the columns
 * the app does not read keep their table defaults.
 */
@Entity
data class ConversationEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo("assistant_id", defaultValue = "0950e2dc-9bd5-4801-afa3-aa887aa36b4e")
    val assistantId: String,
    val title: String,
    @ColumnInfo("nodes")
    val messageNodes: String,
    @ColumnInfo("create_at")
    val createAt: Long,
    @ColumnInfo("update_at")
    val updateAt: Long,
    @ColumnInfo("character_cards_enabled", defaultValue = "1")
    val characterCardsEnabled: Boolean = true,
    @ColumnInfo("character_cards", defaultValue = "[]")
    val characterCards: String = "[]",
    @ColumnInfo("story_memory_archive", defaultValue = "[]")
    val storyMemoryArchive: String = "[]",
    @ColumnInfo("story_context_summaries", defaultValue = "[]")
    val storyContextSummaries: String = "[]",
    @ColumnInfo("story_epoch", defaultValue = "")
    val storyEpoch: String = "",
    @ColumnInfo("current_story_time", defaultValue = "")
    val currentStoryTime: String = "",
    @ColumnInfo("current_location", defaultValue = "")
    val currentLocation: String = "",
)
