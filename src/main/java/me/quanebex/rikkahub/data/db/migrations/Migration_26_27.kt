/*
 * Moves the schema from version 26 to 27 by creating two new tables, chapter_intent and
 * user_preference_memory, plus the indexes used to look them up. Each table is keyed by a text id
 * and tied to a conversation and a branch. Every statement uses IF NOT EXISTS, so a table or index
 * that already has the same name is left as it is rather than failing the upgrade.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val Migration_26_27 = object : Migration(26, 27) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every column is NOT NULL with no DEFAULT, so each insert must supply a value for all
        // eleven columns.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `chapter_intent` (
                `id` TEXT NOT NULL,
                `conversation_id` TEXT NOT NULL,
                `branch_path` TEXT NOT NULL,
                `short_goal` TEXT NOT NULL,
                `required_beats` TEXT NOT NULL,
                `blocked_decisions` TEXT NOT NULL,
                `pacing_state` TEXT NOT NULL,
                `open_questions` TEXT NOT NULL,
                `confidence` REAL NOT NULL,
                `is_current` INTEGER NOT NULL,
                `updated_at` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()
        )
        // Because conversation_id is the leading column, this composite index serves queries
        // filtered by conversation_id alone as well as by conversation_id together with
        // is_current.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chapter_intent_conversation_id_is_current` ON `chapter_intent` (`conversation_id`, `is_current`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chapter_intent_updated_at` ON `chapter_intent` (`updated_at`)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `user_preference_memory` (
                `id` TEXT NOT NULL,
                `conversation_id` TEXT NOT NULL,
                `branch_path` TEXT NOT NULL,
                `preference_type` TEXT NOT NULL,
                `summary` TEXT NOT NULL,
                `evidence` TEXT NOT NULL,
                `confidence` REAL NOT NULL,
                `source_message_id` TEXT,
                `is_active` INTEGER NOT NULL,
                `created_at` INTEGER NOT NULL,
                `updated_at` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_preference_type` ON `user_preference_memory` (`conversation_id`, `preference_type`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_updated_at` ON `user_preference_memory` (`conversation_id`, `updated_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_confidence` ON `user_preference_memory` (`confidence`)")
    }
}
