/*
 * Stores and reads story events in the SQLite table story_event through a RoomDatabase,
 * implementing StoryEventDAO. Writes take three routes: upsertAll hands entities to one reusable
 * insert adapter, and the update and delete methods build or prepare plain SQL; each of these runs
 * as a write inside a transaction. Reads prepare a statement, bind arguments in placeholder order,
 * look up column positions by name once, then step through rows building one StoryEventEntity per
 * row. Methods returning Flow re-run their query whenever story_event changes, while suspend
 * readers run once, and every prepared statement is closed in a finally block.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery.Companion.copyFrom
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity

/**
 * These warning suppressions apply to every member of the class and change no runtime behavior.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class StoryEventDAO_Impl(
  __db: RoomDatabase,
) : StoryEventDAO {
  /**
   * The single database handle that every query and write in this class goes through; it is
   * assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsertAll call, so the INSERT text and the
   * property-to-placeholder mapping live in one place.
   */
  private val __insertAdapterOfStoryEventEntity: EntityInsertAdapter<StoryEventEntity>
  init {
    // The constructor parameter has the same name as the field, so the field has to be named
    // through this.
    this.__db = __db
    this.__insertAdapterOfStoryEventEntity = object : EntityInsertAdapter<StoryEventEntity>() {
      // INSERT OR REPLACE makes the write an upsert: when the new row clashes with an existing one
      // on a primary key or unique constraint, SQLite deletes the old row and inserts the new one,
      // so every column is overwritten rather than merged. The nineteen columns and nineteen
      // placeholders here must stay in the same order as the indexes used in bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `story_event` (`id`,`conversation_id`,`branch_path`,`message_node_id`,`source_message_id`,`status`,`title`,`summary`,`characters_involved`,`location_label`,`importance`,`event_type`,`embedding_blob`,`embedding_json`,`embedding_model_id`,`embedding_dimension`,`created_at`,`updated_at`,`story_start_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and follow the column list above: id goes to 1, status to
      // 6, importance to 11 and story_start_time to 19. Inserting a column means renumbering every
      // index after it.
      protected override fun bind(statement: SQLiteStatement, entity: StoryEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.branchPath)
        // A nullable property is bound with bindNull when absent so the column receives SQL NULL;
        // non-null properties are bound directly with no check.
        val _tmpMessageNodeId: String? = entity.messageNodeId
        if (_tmpMessageNodeId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMessageNodeId)
        }
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceMessageId)
        }
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.charactersInvolved)
        statement.bindText(10, entity.locationLabel)
        // importance is an Int in the entity but SQLite integers are 64-bit, so it is widened with
        // toLong here and narrowed with toInt when rows are read back.
        statement.bindLong(11, entity.importance.toLong())
        statement.bindText(12, entity.eventType)
        // The blob form and the JSON text form of the embedding are separate columns, 13 and 14,
        // and each is set or left NULL on its own.
        val _tmpEmbeddingBlob: ByteArray? = entity.embeddingBlob
        if (_tmpEmbeddingBlob == null) {
          statement.bindNull(13)
        } else {
          statement.bindBlob(13, _tmpEmbeddingBlob)
        }
        val _tmpEmbeddingJson: String? = entity.embeddingJson
        if (_tmpEmbeddingJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpEmbeddingJson)
        }
        val _tmpEmbeddingModelId: String? = entity.embeddingModelId
        if (_tmpEmbeddingModelId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpEmbeddingModelId)
        }
        // The nullable dimension is widened to Long like importance, or bound as NULL when absent.
        val _tmpEmbeddingDimension: Int? = entity.embeddingDimension
        if (_tmpEmbeddingDimension == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpEmbeddingDimension.toLong())
        }
        // Both timestamps are bound as-is. The readers sort on created_at, and the status and
        // story-time updates overwrite updated_at.
        statement.bindLong(17, entity.createdAt)
        statement.bindLong(18, entity.updatedAt)
        // story_start_time is never bound as NULL. The story-time ordering query places rows whose
        // value is an empty string after all others.
        statement.bindText(19, entity.storyStartTime)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so the whole list is written together, and an exception
   * on any row rolls back every row of the call. An empty list writes nothing. If two items share
   * an id, their statements run in list order and the later item is the row that remains.
   */
  public override suspend fun upsertAll(items: List<StoryEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStoryEventEntity.insert(_connection, items)
  }

  /**
   * Emits every event with the given status across all conversations, newest created_at first, and
   * emits again after writes to story_event through this database.
   */
  public override fun listAllFlow(status: String): Flow<List<StoryEventEntity>> {
    val _sql: String = "SELECT * FROM story_event WHERE status = ? ORDER BY created_at DESC"
    // The array names the tables whose changes trigger a re-query; only story_event is read here.
    // The false argument means each re-query runs without opening a transaction.
    return createFlow(__db, false, arrayOf("story_event")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        // Column positions are looked up by name once per run rather than once per row.
        // getColumnIndexOrThrow raises an exception if SELECT * returns no column of that name, so
        // a table missing any of these nineteen columns fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        // step advances one row per call and returns false after the last row. With no matching
        // rows the loop never runs, and an empty list is emitted, never null.
        while (_stmt.step()) {
          val _item: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          // Each nullable column is tested with isNull first, so SQL NULL becomes Kotlin null
          // rather than a value read through getText, getBlob or getLong.
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          // The 64-bit column value is narrowed with toInt, which keeps only the low 32 bits.
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          // The arguments are positional and follow StoryEventEntity's constructor parameter
          // order. Reordering the entity's properties without changing this call would put values
          // into the wrong fields.
          _item =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item)
        }
        // The finished list is the block's value, which becomes the Flow's next element.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a step throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of one conversation's events with the given status, newest first. Unlike
   * listByConversationIdFlow, it returns once and does not watch the table.
   */
  public override suspend fun listByConversationId(conversationId: String, status: String): List<StoryEventEntity> {
    // trimMargin strips each line up to and including its leading '|' and drops the blank first
    // and last lines. The leading blank line and indentation that remain are only whitespace to
    // SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM story_event
        |        WHERE conversation_id = ? AND status = ?
        |        ORDER BY created_at DESC
        |        
        """.trimMargin()
    // The true, false pair opens the connection read-only with no transaction, so the query sees
    // whatever is committed when it runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments bind in the order their placeholders appear: conversation_id is 1 and status
        // is 2. Swapping them would compare each value against the other column.
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        // Rows arrive already sorted by created_at descending, and the list keeps that order.
        while (_stmt.step()) {
          val _item: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          _item =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item)
        }
        // This list is the suspend call's result, returned after the statement is closed.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and filters as listByConversationId, but as a Flow. Collectors see a fresh
   * newest-first list after upserts, status changes or deletes.
   */
  public override fun listByConversationIdFlow(conversationId: String, status: String): Flow<List<StoryEventEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM story_event
        |        WHERE conversation_id = ? AND status = ?
        |        ORDER BY created_at DESC
        |        
        """.trimMargin()
    // Invalidation is per table, so this query re-runs after any write to story_event, including
    // writes that only touch other conversations.
    return createFlow(__db, false, arrayOf("story_event")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          _item =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item)
        }
        // The list from this run becomes the Flow's next value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches one conversation's events with the given status in story-time order rather than
   * newest-first order.
   */
  public override fun listByConversationIdStoryTimeFlow(conversationId: String, status: String): Flow<List<StoryEventEntity>> {
    // The CASE term gives 0 to rows with a non-empty story_start_time and 1 to rows whose value is
    // the empty string, so empty ones sort last. The rest sort ascending by story_start_time, and
    // ties fall back to created_at, oldest first. For rows given as (story_start_time,
    // created_at), A('', 5), B('2', 9), C('1', 7) and D('1', 3), the order is D, C, B, A.
    val _sql: String = """
        |
        |        SELECT * FROM story_event
        |        WHERE conversation_id = ? AND status = ?
        |        ORDER BY
        |            CASE WHEN story_start_time = '' THEN 1 ELSE 0 END ASC,
        |            story_start_time ASC,
        |            created_at ASC
        |        
        """.trimMargin()
    // Only story_event is observed, so a call to updateStoryTimeAndLocation re-runs this query and
    // can move the edited event to a new position.
    return createFlow(__db, false, arrayOf("story_event")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        // Rows are stepped in the three-level order above, and the list preserves it.
        while (_stmt.step()) {
          val _item: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          _item =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit events of one conversation with the given status, highest importance
   * first.
   */
  public override suspend fun listImportantByConversationId(
    conversationId: String,
    limit: Int,
    status: String,
  ): List<StoryEventEntity> {
    // Ties in importance go to the newest created_at. With importance values 5, 5 and 3 and a
    // limit of 2, both importance-5 rows come back, the more recently created one first. In
    // SQLite, LIMIT 0 returns no rows and a negative LIMIT returns them all.
    val _sql: String = """
        |
        |        SELECT * FROM story_event
        |        WHERE conversation_id = ? AND status = ?
        |        ORDER BY importance DESC, created_at DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction, like the other one-shot readers. LIMIT applies after
    // sorting, so the cut keeps the top-ranked rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        // limit is the third placeholder, after the two WHERE values, and is bound as a 64-bit
        // integer.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          _item =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the events whose id appears in ids and whose status matches. The SQL is assembled on
   * every call because the number of placeholders depends on ids.size.
   */
  public override suspend fun listByIds(ids: List<String>, status: String): List<StoryEventEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM story_event WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one comma-separated '?' per id. With three ids the SQL reads
    // "SELECT * FROM story_event WHERE id IN (?,?,?) AND status = ?", the ids bind to 1 through 3
    // and status binds to 4. An empty list yields "IN ()", which SQLite accepts and which matches
    // no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND status = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // There is no ORDER BY, so rows come back in whatever order SQLite yields, not in the order of
    // ids. An id listed twice still yields its row once, and ids with no row are simply absent.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each id takes the next index starting at 1, so after the loop the index already equals
        // ids.size + 1.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The status placeholder always follows the last id, at ids.size + 1.
        _argIndex = _inputSize + 1
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfMessageNodeId: Int = getColumnIndexOrThrow(_stmt, "message_node_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfCharactersInvolved: Int = getColumnIndexOrThrow(_stmt,
            "characters_involved")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfEmbeddingBlob: Int = getColumnIndexOrThrow(_stmt, "embedding_blob")
        val _columnIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_stmt, "embedding_json")
        val _columnIndexOfEmbeddingModelId: Int = getColumnIndexOrThrow(_stmt, "embedding_model_id")
        val _columnIndexOfEmbeddingDimension: Int = getColumnIndexOrThrow(_stmt,
            "embedding_dimension")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfStoryStartTime: Int = getColumnIndexOrThrow(_stmt, "story_start_time")
        val _result: MutableList<StoryEventEntity> = mutableListOf()
        // Matching rows can belong to different conversations; nothing here filters by
        // conversation.
        while (_stmt.step()) {
          val _item_1: StoryEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpMessageNodeId: String?
          if (_stmt.isNull(_columnIndexOfMessageNodeId)) {
            _tmpMessageNodeId = null
          } else {
            _tmpMessageNodeId = _stmt.getText(_columnIndexOfMessageNodeId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpCharactersInvolved: String
          _tmpCharactersInvolved = _stmt.getText(_columnIndexOfCharactersInvolved)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEmbeddingBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfEmbeddingBlob)) {
            _tmpEmbeddingBlob = null
          } else {
            _tmpEmbeddingBlob = _stmt.getBlob(_columnIndexOfEmbeddingBlob)
          }
          val _tmpEmbeddingJson: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingJson)) {
            _tmpEmbeddingJson = null
          } else {
            _tmpEmbeddingJson = _stmt.getText(_columnIndexOfEmbeddingJson)
          }
          val _tmpEmbeddingModelId: String?
          if (_stmt.isNull(_columnIndexOfEmbeddingModelId)) {
            _tmpEmbeddingModelId = null
          } else {
            _tmpEmbeddingModelId = _stmt.getText(_columnIndexOfEmbeddingModelId)
          }
          val _tmpEmbeddingDimension: Int?
          if (_stmt.isNull(_columnIndexOfEmbeddingDimension)) {
            _tmpEmbeddingDimension = null
          } else {
            _tmpEmbeddingDimension = _stmt.getLong(_columnIndexOfEmbeddingDimension).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStoryStartTime: String
          _tmpStoryStartTime = _stmt.getText(_columnIndexOfStoryStartTime)
          _item_1 =
              StoryEventEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpMessageNodeId,_tmpSourceMessageId,_tmpStatus,_tmpTitle,_tmpSummary,_tmpCharactersInvolved,_tmpLocationLabel,_tmpImportance,_tmpEventType,_tmpEmbeddingBlob,_tmpEmbeddingJson,_tmpEmbeddingModelId,_tmpEmbeddingDimension,_tmpCreatedAt,_tmpUpdatedAt,_tmpStoryStartTime)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and updated_at on every row whose id is in ids, in one write transaction. It
   * reports nothing about how many rows changed.
   */
  public override suspend fun updateStatusByIds(
    ids: List<String>,
    status: String,
    timestamp: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE story_event SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    // With two ids the statement is "UPDATE story_event SET status = ?, updated_at = ? WHERE id IN
    // (?,?)": status binds to 1, timestamp to 2, and the ids to 3 and 4. The two SET values bind
    // first because their placeholders come before the IN list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        // Ids are bound from index 3 onward. An empty list leaves "IN ()" so no row changes, and
        // unknown ids match nothing.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE to completion; it produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Performs the same update as updateStatusByIds but matches on source_message_id, so every row
   * sharing a listed value changes together. Rows whose source_message_id is NULL never match,
   * because NULL IN (...) is not true in SQL.
   */
  public override suspend fun updateStatusBySourceMessageIds(
    sourceMessageIds: List<String>,
    status: String,
    timestamp: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE story_event SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE source_message_id IN (")
    val _inputSize: Int = sourceMessageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs as a write in a transaction, so Flow readers of story_event re-query after it commits.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        // Uses the same binding layout as updateStatusByIds: status at 1, timestamp at 2, source
        // ids from 3.
        for (_item: String in sourceMessageIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites story_start_time, location_label and updated_at of one event. An id with no row
   * changes nothing and raises no error.
   */
  public override suspend fun updateStoryTimeAndLocation(
    id: String,
    storyStartTime: String,
    locationLabel: String,
    timestamp: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE story_event
        |        SET story_start_time = ?, location_label = ?, updated_at = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    // story_start_time is a sort key of listByConversationIdStoryTimeFlow, so this write can
    // reorder that Flow's next list.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the placeholders, so id binds last at 4 even though it is the
        // method's first parameter.
        _stmt.bindText(_argIndex, storyStartTime)
        _argIndex = 2
        _stmt.bindText(_argIndex, locationLabel)
        _argIndex = 3
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every event of the conversation regardless of status, unlike the readers, which always
   * filter by status. An unknown conversation id deletes nothing.
   */
  public override suspend fun deleteByConversationId(conversationId: String) {
    val _sql: String = "DELETE FROM story_event WHERE conversation_id = ?"
    // Runs as a write in a transaction, and observers of story_event re-query once it commits.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-supplied query and maps each row to a StoryEventVectorHit. The SQL text and its
   * arguments come entirely from query, so this method fixes neither the tables read nor the row
   * order.
   */
  public override suspend fun runVectorSearch(query: SupportSQLiteQuery): List<StoryEventVectorHit> {
    // copyFrom takes the SQL and arguments from the SupportSQLiteQuery, and toRoomRawQuery turns
    // them into SQL text plus a function that binds those arguments to a statement.
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // Runs once, read-only and outside a transaction, like the other suspend readers.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Applies the caller's arguments to the prepared statement, in the positions the caller
        // gave them, before any step.
        _rawQuery.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 instead of throwing when a column is absent, so both columns
        // are optional at this point and checked for each row below.
        val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
        val _columnIndexOfScore: Int = getColumnIndex(_stmt, "score")
        val _result: MutableList<StoryEventVectorHit> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoryEventVectorHit
          val _tmpId: String
          // A missing id column raises IllegalStateException through error(), but only when a row
          // is read. A result with no rows returns an empty list even without an id column.
          if (_columnIndexOfId == -1) {
            error("Missing column 'id' for a NON-NULL value, column not found in result.")
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId)
          }
          val _tmpScore: Double
          // A missing score column gives 0.0 for every hit, so a query that selects only id
          // returns hits that are all scored 0.0.
          if (_columnIndexOfScore == -1) {
            _tmpScore = 0.0
          } else {
            // The score is read as a floating-point value, whatever numeric type the caller's SQL
            // produces.
            _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          }
          _item = StoryEventVectorHit(_tmpId,_tmpScore)
          _result.add(_item)
        }
        // Hits keep the row order produced by the caller's SQL.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports that this DAO needs no type converter classes, since every entity property is bound
     * and read directly as text, integer or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
