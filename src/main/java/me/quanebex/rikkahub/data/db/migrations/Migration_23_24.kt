/*
 * Migrates schema 23 to 24 by creating three tables keyed by a text id: scene_state,
 * relationship_fact and story_event. Each has a conversation_id column and an index on updated_at.
 * Room calls migrate once when opening a version-23 database, and the statements run in order,
 * each table before its indexes, since CREATE INDEX fails on a missing table.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the story-memory tables. Every statement is IF NOT EXISTS because Migration_30_31 runs
 * this again on databases that already have them; the columns added later come from later
 * migrations.
 */
val Migration_23_24 = object : Migration(23, 24) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every column here is NOT NULL, so inserts must supply all nine, including list-like
        // columns such as present_character_names stored as plain TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `scene_state` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `time_label` TEXT NOT NULL, `location_label` TEXT NOT NULL, `situation_summary` TEXT NOT NULL, `present_character_names` TEXT NOT NULL, `physical_state_summary` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_state_conversation_id` ON `scene_state` (`conversation_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_state_updated_at` ON `scene_state` (`updated_at`)")
        // Only the two card ids, source_event_id and valid_to may be NULL; the other columns may
        // not, and confidence is a REAL column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `relationship_fact` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `subject_card_id` TEXT, `subject_name` TEXT NOT NULL, `target_card_id` TEXT, `target_name` TEXT NOT NULL, `relation_type` TEXT NOT NULL, `summary` TEXT NOT NULL, `confidence` REAL NOT NULL, `source_event_id` TEXT, `valid_from` INTEGER NOT NULL, `valid_to` INTEGER, `is_current` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // SQLite can use this index for lookups filtered by conversation_id alone, or with
        // subject_name and then target_name, since it matches leading columns left to right.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_conversation_id_subject_name_target_name` ON `relationship_fact` (`conversation_id`, `subject_name`, `target_name`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_conversation_id_is_current` ON `relationship_fact` (`conversation_id`, `is_current`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_updated_at` ON `relationship_fact` (`updated_at`)")
        // The four embedding columns are nullable, so an event row can be stored without any
        // embedding.
        db.execSQL("CREATE TABLE IF NOT EXISTS `story_event` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `message_node_id` TEXT, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `characters_involved` TEXT NOT NULL, `location_label` TEXT NOT NULL, `importance` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `embedding_blob` BLOB, `embedding_json` TEXT, `embedding_model_id` TEXT, `embedding_dimension` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_conversation_id_created_at` ON `story_event` (`conversation_id`, `created_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_conversation_id_importance` ON `story_event` (`conversation_id`, `importance`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_updated_at` ON `story_event` (`updated_at`)")
    }
}
