/*
 * Extends user_preference_memory with nine columns, backfills them from existing data and indexes
 * them, then creates the profile_interview_session table and its indexes. The columns must be
 * added before the UPDATE statements and index creations that refer to them. The backfill relies
 * on the new columns still holding their defaults.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val Migration_27_28 = object : Migration(27, 28) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite rejects adding a NOT NULL column without a non-null DEFAULT, so each added column
        // carries one. Existing rows receive that default, for example scope_type 'book' and
        // strength 0.5.
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `scope_type` TEXT NOT NULL DEFAULT 'book'")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `category` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `preference` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `positive_examples` TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `negative_examples` TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `signals` TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `strength` REAL NOT NULL DEFAULT 0.5")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `status` TEXT NOT NULL DEFAULT 'active'")
        db.execSQL("ALTER TABLE `user_preference_memory` ADD COLUMN `applicability` TEXT NOT NULL DEFAULT ''")
        // Only rows still holding the empty default are changed: a row with summary 'slow pacing'
        // gets preference 'slow pacing', while a row whose summary is also empty stays empty.
        db.execSQL("UPDATE `user_preference_memory` SET `preference` = `summary` WHERE `preference` = ''")
        db.execSQL("UPDATE `user_preference_memory` SET `category` = `preference_type` WHERE `category` = ''")
        // Rows whose signals still hold the '[]' default are rewritten to a one-element list, so
        // every row carried over from version 27 ends up marked as explicit feedback.
        db.execSQL("UPDATE `user_preference_memory` SET `signals` = '[\"explicit_feedback\"]' WHERE `signals` = '[]'")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_scope_type` ON `user_preference_memory` (`scope_type`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_status` ON `user_preference_memory` (`conversation_id`, `status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_category` ON `user_preference_memory` (`conversation_id`, `category`)")
        // As in the version 27 tables, every column except source_message_id is NOT NULL with no
        // default, so inserts must supply them all.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `profile_interview_session` (
                `id` TEXT NOT NULL,
                `conversation_id` TEXT NOT NULL,
                `branch_path` TEXT NOT NULL,
                `source_type` TEXT NOT NULL,
                `source_message_id` TEXT,
                `reflection` TEXT NOT NULL,
                `questions` TEXT NOT NULL,
                `answer_summary` TEXT NOT NULL,
                `candidate_preferences` TEXT NOT NULL,
                `candidate_chapter_intent` TEXT NOT NULL,
                `risk_notes` TEXT NOT NULL,
                `status` TEXT NOT NULL,
                `created_at` INTEGER NOT NULL,
                `updated_at` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_conversation_id_created_at` ON `profile_interview_session` (`conversation_id`, `created_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_conversation_id_status` ON `profile_interview_session` (`conversation_id`, `status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_updated_at` ON `profile_interview_session` (`updated_at`)")
    }
}
