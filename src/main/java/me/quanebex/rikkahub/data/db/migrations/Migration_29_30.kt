/*
 * Creates the book_chapter table for version 30, indexed by conversation and status, by
 * conversation and chapter index, and by update time.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val Migration_29_30 = object : Migration(29, 30) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Unlike the earlier tables, the branch_path, title, summary, goal and status columns have
        // defaults and may be omitted on insert. The id, conversation_id, chapter_index,
        // created_at and updated_at columns have none, and the two message ids and completed_at
        // may stay NULL.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `book_chapter` (
                `id` TEXT NOT NULL,
                `conversation_id` TEXT NOT NULL,
                `branch_path` TEXT NOT NULL DEFAULT '[]',
                `chapter_index` INTEGER NOT NULL,
                `title` TEXT NOT NULL DEFAULT '',
                `summary` TEXT NOT NULL DEFAULT '',
                `goal` TEXT NOT NULL DEFAULT '',
                `start_message_id` TEXT,
                `end_message_id` TEXT,
                `status` TEXT NOT NULL DEFAULT 'active',
                `created_at` INTEGER NOT NULL,
                `completed_at` INTEGER,
                `updated_at` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_conversation_id_status` ON `book_chapter` (`conversation_id`, `status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_conversation_id_chapter_index` ON `book_chapter` (`conversation_id`, `chapter_index`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_updated_at` ON `book_chapter` (`updated_at`)")
    }
}
