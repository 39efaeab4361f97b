/*
 * Writes an old-format database file by hand with plain SQLiteDatabase, then asks Koin for
 * repositories, whose first use opens the file through Room and runs the upgrades. The file is
 * fully written, stamped and closed before anything is requested from Koin, so Room's first open
 * sees version 26 rather than an empty file. The checks cover three things: rows read back through
 * repositories and the DAO, defaults filled into columns added later, and the stored version.
 */
package me.quanebex.rikkahub.data.db

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A version-26 file (the version-32 schema less what Migration_26_27..30_31 and the 31-32
 * auto migration add) opens through the app's own builder, passes Room's schema check and keeps
 * its rows.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /**
     * Stopping Koin lets the next test's application start a new container.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun version26DatabaseUpgradesTo32WithItsRows() = runBlocking {
        // Uses the path the app's database is looked up under, so Room opens this same file later.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("story_chat")
        // The databases directory may not exist yet in a new Robolectric app, and
        // openOrCreateDatabase needs it.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V26_SCHEMA.forEach(db::execSQL)
            // Only columns without a default are given; the rest take the defaults from the
            // schema.
            db.execSQL("INSERT INTO ConversationEntity (id, title, nodes, create_at, update_at) VALUES ('c1', '旧书', '[]', 1, 2)")
            // A positional insert in column order: id, conversation_id, node_index, messages,
            // select_index, pointing at the conversation inserted above.
            db.execSQL("INSERT INTO message_node VALUES ('n1', 'c1', 0, '[]', 0)")
            // The old story_event row has no value for storyStartTime or status, which must come
            // from the upgrade.
            db.execSQL("INSERT INTO story_event (id, conversation_id, branch_path, title, summary, characters_involved, location_label, importance, event_type, created_at, updated_at) VALUES ('e1', 'c1', '[]', '相遇', '', '[]', '车站', 3, 'plot', 5, 5)")
            // A positional insert for all nine scene_state columns in schema order.
            db.execSQL("INSERT INTO scene_state VALUES ('s1', 'c1', '[]', '清晨', '车站', '', '[]', '', 6)")
            // Sets SQLite's user_version, which Room reads to decide which upgrades to run.
            db.version = 26
        }

        val koin = GlobalContext.get()
        // This first repository call opens the database and runs every upgrade from 26 to 32.
        val events = koin.get<StoryEventRepository>().listByConversationId("c1")
        // storyStartTime is filled with an empty string for the old row.
        assertEquals(listOf("e1" to ""), events.map { it.id to it.storyStartTime })
        // Old events get the status "active".
        assertEquals("active", events.single().status)
        assertEquals(listOf("s1"), koin.get<SceneStateRepository>().listByConversationId("c1").map { it.id })
        val database = koin.get<AppDatabase>()
        val conversation = database.conversationDao().getConversationById("c1")!!
        // The title survives, and storyContextSummaries defaults to an empty JSON array.
        assertEquals("旧书" to "[]", conversation.title to conversation.storyContextSummaries)
        val db = database.openHelper.writableDatabase
        // The stored version is 32 after opening.
        assertEquals(32, db.version)
        // The message_node row written before the upgrade is still there.
        db.query("SELECT count(*) FROM message_node").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        // The database is closed so the next test does not find this file held open.
        database.close()
    }

    private companion object {
        /**
         * The version-26 tables and indexes as raw SQL, run exactly as written; the default values
         * inside these statements are copied as given.
         */
        val V26_SCHEMA = listOf(
            "CREATE TABLE `ConversationEntity` (`id` TEXT NOT NULL, `assistant_id` TEXT NOT NULL DEFAULT '0950e2dc-9bd5-4801-afa3-aa887aa36b4e', `title` TEXT NOT NULL, `nodes` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `suggestions` TEXT NOT NULL DEFAULT '[]', `is_pinned` INTEGER NOT NULL DEFAULT 0, `custom_system_prompt` TEXT NOT NULL DEFAULT '', `mode_injection_ids` TEXT NOT NULL DEFAULT '[]', `lorebook_ids` TEXT NOT NULL DEFAULT '[]', `dynamic_prompt_states` TEXT NOT NULL DEFAULT '{}', `character_cards_enabled` INTEGER NOT NULL DEFAULT 1, `character_cards` TEXT NOT NULL DEFAULT '[]', `story_memory_archive` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))",
            "CREATE TABLE `MemoryEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `assistant_id` TEXT NOT NULL, `content` TEXT NOT NULL)",
            "CREATE TABLE `GenMediaEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `model_id` TEXT NOT NULL, `prompt` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `type` TEXT NOT NULL DEFAULT 'image_generation', `source_paths` TEXT)",
            "CREATE TABLE `message_node` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `node_index` INTEGER NOT NULL, `messages` TEXT NOT NULL, `select_index` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversation_id`) REFERENCES `ConversationEntity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_message_node_conversation_id` ON `message_node` (`conversation_id`)",
            "CREATE TABLE `managed_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folder` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX `index_managed_files_relative_path` ON `managed_files` (`relative_path`)",
            "CREATE INDEX `index_managed_files_folder` ON `managed_files` (`folder`)",
            "CREATE TABLE `favorites` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `ref_key` TEXT NOT NULL, `ref_json` TEXT NOT NULL, `snapshot_json` TEXT NOT NULL, `meta_json` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE UNIQUE INDEX `index_favorites_ref_key` ON `favorites` (`ref_key`)",
            "CREATE INDEX `index_favorites_type` ON `favorites` (`type`)",
            "CREATE INDEX `index_favorites_created_at` ON `favorites` (`created_at`)",
            "CREATE TABLE `scene_state` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `time_label` TEXT NOT NULL, `location_label` TEXT NOT NULL, `situation_summary` TEXT NOT NULL, `present_character_names` TEXT NOT NULL, `physical_state_summary` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_scene_state_conversation_id` ON `scene_state` (`conversation_id`)",
            "CREATE INDEX `index_scene_state_updated_at` ON `scene_state` (`updated_at`)",
            "CREATE TABLE `relationship_fact` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `subject_card_id` TEXT, `subject_name` TEXT NOT NULL, `target_card_id` TEXT, `target_name` TEXT NOT NULL, `relation_type` TEXT NOT NULL, `summary` TEXT NOT NULL, `confidence` REAL NOT NULL, `source_event_id` TEXT, `valid_from` INTEGER NOT NULL, `valid_to` INTEGER, `is_current` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_relationship_fact_conversation_id_subject_name_target_name` ON `relationship_fact` (`conversation_id`, `subject_name`, `target_name`)",
            "CREATE INDEX `index_relationship_fact_conversation_id_is_current` ON `relationship_fact` (`conversation_id`, `is_current`)",
            "CREATE INDEX `index_relationship_fact_updated_at` ON `relationship_fact` (`updated_at`)",
            "CREATE TABLE `story_event` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `message_node_id` TEXT, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `characters_involved` TEXT NOT NULL, `location_label` TEXT NOT NULL, `importance` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `embedding_blob` BLOB, `embedding_json` TEXT, `embedding_model_id` TEXT, `embedding_dimension` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_story_event_conversation_id_created_at` ON `story_event` (`conversation_id`, `created_at`)",
            "CREATE INDEX `index_story_event_conversation_id_importance` ON `story_event` (`conversation_id`, `importance`)",
            "CREATE INDEX `index_story_event_updated_at` ON `story_event` (`updated_at`)",
        )
    }
}
