package me.quanebex.rikkahub.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import me.quanebex.rikkahub.data.db.dao.BookChapterDAO
import me.quanebex.rikkahub.data.db.dao.BookChapterDAO_Impl
import me.quanebex.rikkahub.data.db.dao.ChapterIntentDAO
import me.quanebex.rikkahub.data.db.dao.ChapterIntentDAO_Impl
import me.quanebex.rikkahub.data.db.dao.ConversationDAO
import me.quanebex.rikkahub.data.db.dao.ConversationDAO_Impl
import me.quanebex.rikkahub.data.db.dao.FavoriteDAO
import me.quanebex.rikkahub.data.db.dao.FavoriteDAO_Impl
import me.quanebex.rikkahub.data.db.dao.GenMediaDAO
import me.quanebex.rikkahub.data.db.dao.GenMediaDAO_Impl
import me.quanebex.rikkahub.data.db.dao.ManagedFileDAO
import me.quanebex.rikkahub.data.db.dao.ManagedFileDAO_Impl
import me.quanebex.rikkahub.data.db.dao.MemoryDAO
import me.quanebex.rikkahub.data.db.dao.MemoryDAO_Impl
import me.quanebex.rikkahub.data.db.dao.MessageNodeDAO
import me.quanebex.rikkahub.data.db.dao.MessageNodeDAO_Impl
import me.quanebex.rikkahub.data.db.dao.ProfileInterviewSessionDAO
import me.quanebex.rikkahub.data.db.dao.ProfileInterviewSessionDAO_Impl
import me.quanebex.rikkahub.data.db.dao.RelationshipFactDAO
import me.quanebex.rikkahub.data.db.dao.RelationshipFactDAO_Impl
import me.quanebex.rikkahub.data.db.dao.SceneStateDAO
import me.quanebex.rikkahub.data.db.dao.SceneStateDAO_Impl
import me.quanebex.rikkahub.data.db.dao.StoryEventDAO
import me.quanebex.rikkahub.data.db.dao.StoryEventDAO_Impl
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO_Impl

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _conversationDAO: Lazy<ConversationDAO> = lazy {
    ConversationDAO_Impl(this)
  }

  private val _memoryDAO: Lazy<MemoryDAO> = lazy {
    MemoryDAO_Impl(this)
  }

  private val _genMediaDAO: Lazy<GenMediaDAO> = lazy {
    GenMediaDAO_Impl(this)
  }

  private val _messageNodeDAO: Lazy<MessageNodeDAO> = lazy {
    MessageNodeDAO_Impl(this)
  }

  private val _managedFileDAO: Lazy<ManagedFileDAO> = lazy {
    ManagedFileDAO_Impl(this)
  }

  private val _favoriteDAO: Lazy<FavoriteDAO> = lazy {
    FavoriteDAO_Impl(this)
  }

  private val _sceneStateDAO: Lazy<SceneStateDAO> = lazy {
    SceneStateDAO_Impl(this)
  }

  private val _relationshipFactDAO: Lazy<RelationshipFactDAO> = lazy {
    RelationshipFactDAO_Impl(this)
  }

  private val _storyEventDAO: Lazy<StoryEventDAO> = lazy {
    StoryEventDAO_Impl(this)
  }

  private val _chapterIntentDAO: Lazy<ChapterIntentDAO> = lazy {
    ChapterIntentDAO_Impl(this)
  }

  private val _bookChapterDAO: Lazy<BookChapterDAO> = lazy {
    BookChapterDAO_Impl(this)
  }

  private val _userPreferenceMemoryDAO: Lazy<UserPreferenceMemoryDAO> = lazy {
    UserPreferenceMemoryDAO_Impl(this)
  }

  private val _profileInterviewSessionDAO: Lazy<ProfileInterviewSessionDAO> = lazy {
    ProfileInterviewSessionDAO_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(32, "49f63ba80752c933bee1a7f841c619f5", "beddcbd1202237a92e27912846529906") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ConversationEntity` (`id` TEXT NOT NULL, `assistant_id` TEXT NOT NULL DEFAULT '0950e2dc-9bd5-4801-afa3-aa887aa36b4e', `title` TEXT NOT NULL, `nodes` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `suggestions` TEXT NOT NULL DEFAULT '[]', `is_pinned` INTEGER NOT NULL DEFAULT 0, `custom_system_prompt` TEXT NOT NULL DEFAULT '', `mode_injection_ids` TEXT NOT NULL DEFAULT '[]', `lorebook_ids` TEXT NOT NULL DEFAULT '[]', `dynamic_prompt_states` TEXT NOT NULL DEFAULT '{}', `character_cards_enabled` INTEGER NOT NULL DEFAULT 1, `character_cards` TEXT NOT NULL DEFAULT '[]', `story_memory_archive` TEXT NOT NULL DEFAULT '[]', `story_context_summaries` TEXT NOT NULL DEFAULT '[]', `story_epoch` TEXT NOT NULL DEFAULT '', `current_story_time` TEXT NOT NULL DEFAULT '', `current_location` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `MemoryEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `assistant_id` TEXT NOT NULL, `content` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GenMediaEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `model_id` TEXT NOT NULL, `prompt` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `type` TEXT NOT NULL DEFAULT 'image_generation', `source_paths` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_node` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `node_index` INTEGER NOT NULL, `messages` TEXT NOT NULL, `select_index` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversation_id`) REFERENCES `ConversationEntity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_node_conversation_id` ON `message_node` (`conversation_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `managed_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folder` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_managed_files_relative_path` ON `managed_files` (`relative_path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_managed_files_folder` ON `managed_files` (`folder`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `ref_key` TEXT NOT NULL, `ref_json` TEXT NOT NULL, `snapshot_json` TEXT NOT NULL, `meta_json` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorites_ref_key` ON `favorites` (`ref_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_type` ON `favorites` (`type`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_created_at` ON `favorites` (`created_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scene_state` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `source_message_id` TEXT, `status` TEXT NOT NULL DEFAULT 'active', `time_label` TEXT NOT NULL, `location_label` TEXT NOT NULL, `situation_summary` TEXT NOT NULL, `present_character_names` TEXT NOT NULL, `physical_state_summary` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_state_conversation_id` ON `scene_state` (`conversation_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_state_updated_at` ON `scene_state` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `relationship_fact` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `subject_card_id` TEXT, `subject_name` TEXT NOT NULL, `target_card_id` TEXT, `target_name` TEXT NOT NULL, `relation_type` TEXT NOT NULL, `summary` TEXT NOT NULL, `confidence` REAL NOT NULL, `source_event_id` TEXT, `source_message_id` TEXT, `status` TEXT NOT NULL DEFAULT 'active', `valid_from` INTEGER NOT NULL, `valid_to` INTEGER, `is_current` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_conversation_id_subject_name_target_name` ON `relationship_fact` (`conversation_id`, `subject_name`, `target_name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_conversation_id_is_current` ON `relationship_fact` (`conversation_id`, `is_current`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_relationship_fact_updated_at` ON `relationship_fact` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `story_event` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `message_node_id` TEXT, `source_message_id` TEXT, `status` TEXT NOT NULL DEFAULT 'active', `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `characters_involved` TEXT NOT NULL, `location_label` TEXT NOT NULL, `importance` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `embedding_blob` BLOB, `embedding_json` TEXT, `embedding_model_id` TEXT, `embedding_dimension` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `story_start_time` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_conversation_id_created_at` ON `story_event` (`conversation_id`, `created_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_conversation_id_importance` ON `story_event` (`conversation_id`, `importance`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_story_event_updated_at` ON `story_event` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chapter_intent` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `short_goal` TEXT NOT NULL, `required_beats` TEXT NOT NULL, `blocked_decisions` TEXT NOT NULL, `pacing_state` TEXT NOT NULL, `open_questions` TEXT NOT NULL, `confidence` REAL NOT NULL, `is_current` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chapter_intent_conversation_id_is_current` ON `chapter_intent` (`conversation_id`, `is_current`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chapter_intent_updated_at` ON `chapter_intent` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `book_chapter` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `chapter_index` INTEGER NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `goal` TEXT NOT NULL, `start_message_id` TEXT, `end_message_id` TEXT, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `completed_at` INTEGER, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_conversation_id_status` ON `book_chapter` (`conversation_id`, `status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_conversation_id_chapter_index` ON `book_chapter` (`conversation_id`, `chapter_index`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapter_updated_at` ON `book_chapter` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_preference_memory` (`id` TEXT NOT NULL, `scope_type` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `preference_type` TEXT NOT NULL, `category` TEXT NOT NULL, `preference` TEXT NOT NULL, `summary` TEXT NOT NULL, `evidence` TEXT NOT NULL, `positive_examples` TEXT NOT NULL, `negative_examples` TEXT NOT NULL, `signals` TEXT NOT NULL, `strength` REAL NOT NULL, `confidence` REAL NOT NULL, `status` TEXT NOT NULL, `applicability` TEXT NOT NULL, `source_message_id` TEXT, `is_active` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_scope_type` ON `user_preference_memory` (`scope_type`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_preference_type` ON `user_preference_memory` (`conversation_id`, `preference_type`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_status` ON `user_preference_memory` (`conversation_id`, `status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_category` ON `user_preference_memory` (`conversation_id`, `category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_conversation_id_updated_at` ON `user_preference_memory` (`conversation_id`, `updated_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_preference_memory_confidence` ON `user_preference_memory` (`confidence`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profile_interview_session` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `source_type` TEXT NOT NULL, `source_message_id` TEXT, `reflection` TEXT NOT NULL, `questions` TEXT NOT NULL, `answer_summary` TEXT NOT NULL, `candidate_preferences` TEXT NOT NULL, `candidate_chapter_intent` TEXT NOT NULL, `risk_notes` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_conversation_id_created_at` ON `profile_interview_session` (`conversation_id`, `created_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_conversation_id_status` ON `profile_interview_session` (`conversation_id`, `status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_interview_session_updated_at` ON `profile_interview_session` (`updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49f63ba80752c933bee1a7f841c619f5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ConversationEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `MemoryEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `GenMediaEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `message_node`")
        connection.execSQL("DROP TABLE IF EXISTS `managed_files`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `scene_state`")
        connection.execSQL("DROP TABLE IF EXISTS `relationship_fact`")
        connection.execSQL("DROP TABLE IF EXISTS `story_event`")
        connection.execSQL("DROP TABLE IF EXISTS `chapter_intent`")
        connection.execSQL("DROP TABLE IF EXISTS `book_chapter`")
        connection.execSQL("DROP TABLE IF EXISTS `user_preference_memory`")
        connection.execSQL("DROP TABLE IF EXISTS `profile_interview_session`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsConversationEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversationEntity.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("assistant_id", TableInfo.Column("assistant_id", "TEXT", true, 0, "'0950e2dc-9bd5-4801-afa3-aa887aa36b4e'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("nodes", TableInfo.Column("nodes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("create_at", TableInfo.Column("create_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("update_at", TableInfo.Column("update_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("suggestions", TableInfo.Column("suggestions", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("is_pinned", TableInfo.Column("is_pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("custom_system_prompt", TableInfo.Column("custom_system_prompt", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("mode_injection_ids", TableInfo.Column("mode_injection_ids", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("lorebook_ids", TableInfo.Column("lorebook_ids", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("dynamic_prompt_states", TableInfo.Column("dynamic_prompt_states", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("character_cards_enabled", TableInfo.Column("character_cards_enabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("character_cards", TableInfo.Column("character_cards", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("story_memory_archive", TableInfo.Column("story_memory_archive", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("story_context_summaries", TableInfo.Column("story_context_summaries", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("story_epoch", TableInfo.Column("story_epoch", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("current_story_time", TableInfo.Column("current_story_time", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationEntity.put("current_location", TableInfo.Column("current_location", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversationEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversationEntity: TableInfo = TableInfo("ConversationEntity", _columnsConversationEntity, _foreignKeysConversationEntity, _indicesConversationEntity)
        val _existingConversationEntity: TableInfo = read(connection, "ConversationEntity")
        if (!_infoConversationEntity.equals(_existingConversationEntity)) {
          return ValidationResult(false, """
              |ConversationEntity(me.quanebex.rikkahub.data.db.entity.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversationEntity + """
              |
              | Found:
              |""".trimMargin() + _existingConversationEntity)
        }
        val _columnsMemoryEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryEntity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryEntity.put("assistant_id", TableInfo.Column("assistant_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryEntity.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryEntity: TableInfo = TableInfo("MemoryEntity", _columnsMemoryEntity, _foreignKeysMemoryEntity, _indicesMemoryEntity)
        val _existingMemoryEntity: TableInfo = read(connection, "MemoryEntity")
        if (!_infoMemoryEntity.equals(_existingMemoryEntity)) {
          return ValidationResult(false, """
              |MemoryEntity(me.quanebex.rikkahub.data.db.entity.MemoryEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryEntity + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryEntity)
        }
        val _columnsGenMediaEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGenMediaEntity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("model_id", TableInfo.Column("model_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("create_at", TableInfo.Column("create_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("type", TableInfo.Column("type", "TEXT", true, 0, "'image_generation'", TableInfo.CREATED_FROM_ENTITY))
        _columnsGenMediaEntity.put("source_paths", TableInfo.Column("source_paths", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGenMediaEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGenMediaEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGenMediaEntity: TableInfo = TableInfo("GenMediaEntity", _columnsGenMediaEntity, _foreignKeysGenMediaEntity, _indicesGenMediaEntity)
        val _existingGenMediaEntity: TableInfo = read(connection, "GenMediaEntity")
        if (!_infoGenMediaEntity.equals(_existingGenMediaEntity)) {
          return ValidationResult(false, """
              |GenMediaEntity(me.quanebex.rikkahub.data.db.entity.GenMediaEntity).
              | Expected:
              |""".trimMargin() + _infoGenMediaEntity + """
              |
              | Found:
              |""".trimMargin() + _existingGenMediaEntity)
        }
        val _columnsMessageNode: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageNode.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageNode.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageNode.put("node_index", TableInfo.Column("node_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageNode.put("messages", TableInfo.Column("messages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageNode.put("select_index", TableInfo.Column("select_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageNode: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessageNode.add(TableInfo.ForeignKey("ConversationEntity", "CASCADE", "NO ACTION", listOf("conversation_id"), listOf("id")))
        val _indicesMessageNode: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageNode.add(TableInfo.Index("index_message_node_conversation_id", false, listOf("conversation_id"), listOf("ASC")))
        val _infoMessageNode: TableInfo = TableInfo("message_node", _columnsMessageNode, _foreignKeysMessageNode, _indicesMessageNode)
        val _existingMessageNode: TableInfo = read(connection, "message_node")
        if (!_infoMessageNode.equals(_existingMessageNode)) {
          return ValidationResult(false, """
              |message_node(me.quanebex.rikkahub.data.db.entity.MessageNodeEntity).
              | Expected:
              |""".trimMargin() + _infoMessageNode + """
              |
              | Found:
              |""".trimMargin() + _existingMessageNode)
        }
        val _columnsManagedFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsManagedFiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("folder", TableInfo.Column("folder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("relative_path", TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("size_bytes", TableInfo.Column("size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManagedFiles.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysManagedFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesManagedFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesManagedFiles.add(TableInfo.Index("index_managed_files_relative_path", true, listOf("relative_path"), listOf("ASC")))
        _indicesManagedFiles.add(TableInfo.Index("index_managed_files_folder", false, listOf("folder"), listOf("ASC")))
        val _infoManagedFiles: TableInfo = TableInfo("managed_files", _columnsManagedFiles, _foreignKeysManagedFiles, _indicesManagedFiles)
        val _existingManagedFiles: TableInfo = read(connection, "managed_files")
        if (!_infoManagedFiles.equals(_existingManagedFiles)) {
          return ValidationResult(false, """
              |managed_files(me.quanebex.rikkahub.data.db.entity.ManagedFileEntity).
              | Expected:
              |""".trimMargin() + _infoManagedFiles + """
              |
              | Found:
              |""".trimMargin() + _existingManagedFiles)
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("ref_key", TableInfo.Column("ref_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("ref_json", TableInfo.Column("ref_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("snapshot_json", TableInfo.Column("snapshot_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("meta_json", TableInfo.Column("meta_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorites.add(TableInfo.Index("index_favorites_ref_key", true, listOf("ref_key"), listOf("ASC")))
        _indicesFavorites.add(TableInfo.Index("index_favorites_type", false, listOf("type"), listOf("ASC")))
        _indicesFavorites.add(TableInfo.Index("index_favorites_created_at", false, listOf("created_at"), listOf("ASC")))
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return ValidationResult(false, """
              |favorites(me.quanebex.rikkahub.data.db.entity.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        val _columnsSceneState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSceneState.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("source_message_id", TableInfo.Column("source_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("status", TableInfo.Column("status", "TEXT", true, 0, "'active'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("time_label", TableInfo.Column("time_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("location_label", TableInfo.Column("location_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("situation_summary", TableInfo.Column("situation_summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("present_character_names", TableInfo.Column("present_character_names", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("physical_state_summary", TableInfo.Column("physical_state_summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneState.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSceneState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSceneState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSceneState.add(TableInfo.Index("index_scene_state_conversation_id", false, listOf("conversation_id"), listOf("ASC")))
        _indicesSceneState.add(TableInfo.Index("index_scene_state_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoSceneState: TableInfo = TableInfo("scene_state", _columnsSceneState, _foreignKeysSceneState, _indicesSceneState)
        val _existingSceneState: TableInfo = read(connection, "scene_state")
        if (!_infoSceneState.equals(_existingSceneState)) {
          return ValidationResult(false, """
              |scene_state(me.quanebex.rikkahub.data.db.entity.SceneStateEntity).
              | Expected:
              |""".trimMargin() + _infoSceneState + """
              |
              | Found:
              |""".trimMargin() + _existingSceneState)
        }
        val _columnsRelationshipFact: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRelationshipFact.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("subject_card_id", TableInfo.Column("subject_card_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("subject_name", TableInfo.Column("subject_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("target_card_id", TableInfo.Column("target_card_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("target_name", TableInfo.Column("target_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("relation_type", TableInfo.Column("relation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("source_event_id", TableInfo.Column("source_event_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("source_message_id", TableInfo.Column("source_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("status", TableInfo.Column("status", "TEXT", true, 0, "'active'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("valid_from", TableInfo.Column("valid_from", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("valid_to", TableInfo.Column("valid_to", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("is_current", TableInfo.Column("is_current", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelationshipFact.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRelationshipFact: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRelationshipFact: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRelationshipFact.add(TableInfo.Index("index_relationship_fact_conversation_id_subject_name_target_name", false, listOf("conversation_id", "subject_name", "target_name"), listOf("ASC", "ASC", "ASC")))
        _indicesRelationshipFact.add(TableInfo.Index("index_relationship_fact_conversation_id_is_current", false, listOf("conversation_id", "is_current"), listOf("ASC", "ASC")))
        _indicesRelationshipFact.add(TableInfo.Index("index_relationship_fact_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoRelationshipFact: TableInfo = TableInfo("relationship_fact", _columnsRelationshipFact, _foreignKeysRelationshipFact, _indicesRelationshipFact)
        val _existingRelationshipFact: TableInfo = read(connection, "relationship_fact")
        if (!_infoRelationshipFact.equals(_existingRelationshipFact)) {
          return ValidationResult(false, """
              |relationship_fact(me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity).
              | Expected:
              |""".trimMargin() + _infoRelationshipFact + """
              |
              | Found:
              |""".trimMargin() + _existingRelationshipFact)
        }
        val _columnsStoryEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStoryEvent.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("message_node_id", TableInfo.Column("message_node_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("source_message_id", TableInfo.Column("source_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("status", TableInfo.Column("status", "TEXT", true, 0, "'active'", TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("characters_involved", TableInfo.Column("characters_involved", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("location_label", TableInfo.Column("location_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("importance", TableInfo.Column("importance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("embedding_blob", TableInfo.Column("embedding_blob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("embedding_json", TableInfo.Column("embedding_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("embedding_model_id", TableInfo.Column("embedding_model_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("embedding_dimension", TableInfo.Column("embedding_dimension", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoryEvent.put("story_start_time", TableInfo.Column("story_start_time", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoryEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoryEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStoryEvent.add(TableInfo.Index("index_story_event_conversation_id_created_at", false, listOf("conversation_id", "created_at"), listOf("ASC", "ASC")))
        _indicesStoryEvent.add(TableInfo.Index("index_story_event_conversation_id_importance", false, listOf("conversation_id", "importance"), listOf("ASC", "ASC")))
        _indicesStoryEvent.add(TableInfo.Index("index_story_event_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoStoryEvent: TableInfo = TableInfo("story_event", _columnsStoryEvent, _foreignKeysStoryEvent, _indicesStoryEvent)
        val _existingStoryEvent: TableInfo = read(connection, "story_event")
        if (!_infoStoryEvent.equals(_existingStoryEvent)) {
          return ValidationResult(false, """
              |story_event(me.quanebex.rikkahub.data.db.entity.StoryEventEntity).
              | Expected:
              |""".trimMargin() + _infoStoryEvent + """
              |
              | Found:
              |""".trimMargin() + _existingStoryEvent)
        }
        val _columnsChapterIntent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChapterIntent.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("short_goal", TableInfo.Column("short_goal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("required_beats", TableInfo.Column("required_beats", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("blocked_decisions", TableInfo.Column("blocked_decisions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("pacing_state", TableInfo.Column("pacing_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("open_questions", TableInfo.Column("open_questions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("is_current", TableInfo.Column("is_current", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterIntent.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChapterIntent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChapterIntent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChapterIntent.add(TableInfo.Index("index_chapter_intent_conversation_id_is_current", false, listOf("conversation_id", "is_current"), listOf("ASC", "ASC")))
        _indicesChapterIntent.add(TableInfo.Index("index_chapter_intent_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoChapterIntent: TableInfo = TableInfo("chapter_intent", _columnsChapterIntent, _foreignKeysChapterIntent, _indicesChapterIntent)
        val _existingChapterIntent: TableInfo = read(connection, "chapter_intent")
        if (!_infoChapterIntent.equals(_existingChapterIntent)) {
          return ValidationResult(false, """
              |chapter_intent(me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity).
              | Expected:
              |""".trimMargin() + _infoChapterIntent + """
              |
              | Found:
              |""".trimMargin() + _existingChapterIntent)
        }
        val _columnsBookChapter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookChapter.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("chapter_index", TableInfo.Column("chapter_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("goal", TableInfo.Column("goal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("start_message_id", TableInfo.Column("start_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("end_message_id", TableInfo.Column("end_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("completed_at", TableInfo.Column("completed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookChapter.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookChapter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookChapter: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBookChapter.add(TableInfo.Index("index_book_chapter_conversation_id_status", false, listOf("conversation_id", "status"), listOf("ASC", "ASC")))
        _indicesBookChapter.add(TableInfo.Index("index_book_chapter_conversation_id_chapter_index", false, listOf("conversation_id", "chapter_index"), listOf("ASC", "ASC")))
        _indicesBookChapter.add(TableInfo.Index("index_book_chapter_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoBookChapter: TableInfo = TableInfo("book_chapter", _columnsBookChapter, _foreignKeysBookChapter, _indicesBookChapter)
        val _existingBookChapter: TableInfo = read(connection, "book_chapter")
        if (!_infoBookChapter.equals(_existingBookChapter)) {
          return ValidationResult(false, """
              |book_chapter(me.quanebex.rikkahub.data.db.entity.BookChapterEntity).
              | Expected:
              |""".trimMargin() + _infoBookChapter + """
              |
              | Found:
              |""".trimMargin() + _existingBookChapter)
        }
        val _columnsUserPreferenceMemory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserPreferenceMemory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("scope_type", TableInfo.Column("scope_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("preference_type", TableInfo.Column("preference_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("preference", TableInfo.Column("preference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("evidence", TableInfo.Column("evidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("positive_examples", TableInfo.Column("positive_examples", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("negative_examples", TableInfo.Column("negative_examples", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("signals", TableInfo.Column("signals", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("strength", TableInfo.Column("strength", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("applicability", TableInfo.Column("applicability", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("source_message_id", TableInfo.Column("source_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("is_active", TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferenceMemory.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserPreferenceMemory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserPreferenceMemory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_scope_type", false, listOf("scope_type"), listOf("ASC")))
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_conversation_id_preference_type", false, listOf("conversation_id", "preference_type"), listOf("ASC", "ASC")))
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_conversation_id_status", false, listOf("conversation_id", "status"), listOf("ASC", "ASC")))
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_conversation_id_category", false, listOf("conversation_id", "category"), listOf("ASC", "ASC")))
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_conversation_id_updated_at", false, listOf("conversation_id", "updated_at"), listOf("ASC", "ASC")))
        _indicesUserPreferenceMemory.add(TableInfo.Index("index_user_preference_memory_confidence", false, listOf("confidence"), listOf("ASC")))
        val _infoUserPreferenceMemory: TableInfo = TableInfo("user_preference_memory", _columnsUserPreferenceMemory, _foreignKeysUserPreferenceMemory, _indicesUserPreferenceMemory)
        val _existingUserPreferenceMemory: TableInfo = read(connection, "user_preference_memory")
        if (!_infoUserPreferenceMemory.equals(_existingUserPreferenceMemory)) {
          return ValidationResult(false, """
              |user_preference_memory(me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity).
              | Expected:
              |""".trimMargin() + _infoUserPreferenceMemory + """
              |
              | Found:
              |""".trimMargin() + _existingUserPreferenceMemory)
        }
        val _columnsProfileInterviewSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProfileInterviewSession.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("branch_path", TableInfo.Column("branch_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("source_type", TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("source_message_id", TableInfo.Column("source_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("reflection", TableInfo.Column("reflection", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("questions", TableInfo.Column("questions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("answer_summary", TableInfo.Column("answer_summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("candidate_preferences", TableInfo.Column("candidate_preferences", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("candidate_chapter_intent", TableInfo.Column("candidate_chapter_intent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("risk_notes", TableInfo.Column("risk_notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfileInterviewSession.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfileInterviewSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfileInterviewSession: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProfileInterviewSession.add(TableInfo.Index("index_profile_interview_session_conversation_id_created_at", false, listOf("conversation_id", "created_at"), listOf("ASC", "ASC")))
        _indicesProfileInterviewSession.add(TableInfo.Index("index_profile_interview_session_conversation_id_status", false, listOf("conversation_id", "status"), listOf("ASC", "ASC")))
        _indicesProfileInterviewSession.add(TableInfo.Index("index_profile_interview_session_updated_at", false, listOf("updated_at"), listOf("ASC")))
        val _infoProfileInterviewSession: TableInfo = TableInfo("profile_interview_session", _columnsProfileInterviewSession, _foreignKeysProfileInterviewSession, _indicesProfileInterviewSession)
        val _existingProfileInterviewSession: TableInfo = read(connection, "profile_interview_session")
        if (!_infoProfileInterviewSession.equals(_existingProfileInterviewSession)) {
          return ValidationResult(false, """
              |profile_interview_session(me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity).
              | Expected:
              |""".trimMargin() + _infoProfileInterviewSession + """
              |
              | Found:
              |""".trimMargin() + _existingProfileInterviewSession)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ConversationEntity", "MemoryEntity", "GenMediaEntity", "message_node", "managed_files", "favorites", "scene_state", "relationship_fact", "story_event", "chapter_intent", "book_chapter", "user_preference_memory", "profile_interview_session")
  }

  public override fun clearAllTables() {
    super.performClear(true, "ConversationEntity", "MemoryEntity", "GenMediaEntity", "message_node", "managed_files", "favorites", "scene_state", "relationship_fact", "story_event", "chapter_intent", "book_chapter", "user_preference_memory", "profile_interview_session")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationDAO::class, ConversationDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDAO::class, MemoryDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(GenMediaDAO::class, GenMediaDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageNodeDAO::class, MessageNodeDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(ManagedFileDAO::class, ManagedFileDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDAO::class, FavoriteDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(SceneStateDAO::class, SceneStateDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(RelationshipFactDAO::class, RelationshipFactDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoryEventDAO::class, StoryEventDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChapterIntentDAO::class, ChapterIntentDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookChapterDAO::class, BookChapterDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserPreferenceMemoryDAO::class, UserPreferenceMemoryDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileInterviewSessionDAO::class, ProfileInterviewSessionDAO_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_16_17_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_19_20_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_20_21_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_21_22_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_22_23_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_31_32_Impl())
    return _autoMigrations
  }

  public override fun conversationDao(): ConversationDAO = _conversationDAO.value

  public override fun memoryDao(): MemoryDAO = _memoryDAO.value

  public override fun genMediaDao(): GenMediaDAO = _genMediaDAO.value

  public override fun messageNodeDao(): MessageNodeDAO = _messageNodeDAO.value

  public override fun managedFileDao(): ManagedFileDAO = _managedFileDAO.value

  public override fun favoriteDao(): FavoriteDAO = _favoriteDAO.value

  public override fun sceneStateDao(): SceneStateDAO = _sceneStateDAO.value

  public override fun relationshipFactDao(): RelationshipFactDAO = _relationshipFactDAO.value

  public override fun storyEventDao(): StoryEventDAO = _storyEventDAO.value

  public override fun chapterIntentDao(): ChapterIntentDAO = _chapterIntentDAO.value

  public override fun bookChapterDao(): BookChapterDAO = _bookChapterDAO.value

  public override fun userPreferenceMemoryDao(): UserPreferenceMemoryDAO = _userPreferenceMemoryDAO.value

  public override fun profileInterviewSessionDao(): ProfileInterviewSessionDAO = _profileInterviewSessionDAO.value
}
