/*
 * Adds story_context_summaries to ConversationEntity, and every existing conversation row receives
 * the text '[]'.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val Migration_28_29 = object : Migration(28, 29) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `ConversationEntity` ADD COLUMN `story_context_summaries` TEXT NOT NULL DEFAULT '[]'")
    }
}
