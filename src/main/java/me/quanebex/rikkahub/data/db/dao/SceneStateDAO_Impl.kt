/*
 * Maps SceneStateEntity objects to and from rows of the scene_state table through Room's SQLite
 * connection API, implementing SceneStateDAO. One insert adapter is built once in init and writes
 * whole entities with INSERT OR REPLACE. Every other method prepares its own statement, binds
 * parameters by 1-based position, runs it inside performSuspending or createFlow and closes it in
 * a finally block. Reads look up column indexes by name and copy each row field by field into a
 * new SceneStateEntity, with SQL NULL handled only for source_message_id. Status and updated_at
 * changes and deletes act on rows chosen by id, source message id, conversation, or conversation
 * plus branch path. The two Flow queries re-run whenever scene_state changes through this
 * database.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity

/**
 * Receives the RoomDatabase that supplies connections for every query. Besides that database, the
 * only state the class holds is the insert adapter, so its methods need no particular call order.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SceneStateDAO_Impl(
  __db: RoomDatabase,
) : SceneStateDAO {
  private val __db: RoomDatabase

  /**
   * Reused by upsert. Its bind order must match the column list in createQuery: eleven
   * placeholders for eleven columns, numbered from 1.
   */
  private val __insertAdapterOfSceneStateEntity: EntityInsertAdapter<SceneStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSceneStateEntity = object : EntityInsertAdapter<SceneStateEntity>() {
      // INSERT OR REPLACE makes this an upsert. When the new row conflicts on the primary key or a
      // unique constraint, SQLite deletes the existing row and inserts this one, so every column
      // is overwritten, not merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scene_state` (`id`,`conversation_id`,`branch_path`,`source_message_id`,`status`,`time_label`,`location_label`,`situation_summary`,`present_character_names`,`physical_state_summary`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SceneStateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.branchPath)
        // source_message_id is the only nullable value bound here, so it alone needs an explicit
        // bindNull. The other text fields are bound directly.
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceMessageId)
        }
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.timeLabel)
        statement.bindText(7, entity.locationLabel)
        statement.bindText(8, entity.situationSummary)
        statement.bindText(9, entity.presentCharacterNames)
        statement.bindText(10, entity.physicalStateSummary)
        // updatedAt is stored as an integer. listAllFlow sorts on this column, so rows with larger
        // values come first there.
        statement.bindLong(11, entity.updatedAt)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. One entity becomes one row and replaces
   * any row it conflicts with.
   */
  public override suspend fun upsert(sceneState: SceneStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSceneStateEntity.insert(_connection, sceneState)
  }

  /**
   * Returns every row with the given status, largest updated_at first. The Flow emits a fresh list
   * each time Room reports a change to scene_state, and an empty list when nothing matches.
   */
  public override fun listAllFlow(status: String): Flow<List<SceneStateEntity>> {
    val _sql: String = "SELECT * FROM scene_state WHERE status = ? ORDER BY updated_at DESC"
    // Naming scene_state as the observed table is what triggers a re-query. Writes to other tables
    // do not.
    return createFlow(__db, false, arrayOf("scene_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        // Indexes are looked up by name because SELECT * returns columns in table order. A missing
        // column throws instead of silently reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimeLabel: Int = getColumnIndexOrThrow(_stmt, "time_label")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfSituationSummary: Int = getColumnIndexOrThrow(_stmt, "situation_summary")
        val _columnIndexOfPresentCharacterNames: Int = getColumnIndexOrThrow(_stmt, "present_character_names")
        val _columnIndexOfPhysicalStateSummary: Int = getColumnIndexOrThrow(_stmt, "physical_state_summary")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SceneStateEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, so zero matches
        // leaves _result empty.
        while (_stmt.step()) {
          val _item: SceneStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimeLabel: String
          _tmpTimeLabel = _stmt.getText(_columnIndexOfTimeLabel)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpSituationSummary: String
          _tmpSituationSummary = _stmt.getText(_columnIndexOfSituationSummary)
          val _tmpPresentCharacterNames: String
          _tmpPresentCharacterNames = _stmt.getText(_columnIndexOfPresentCharacterNames)
          val _tmpPhysicalStateSummary: String
          _tmpPhysicalStateSummary = _stmt.getText(_columnIndexOfPhysicalStateSummary)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional and follow the same field order that the
          // insert adapter binds.
          _item = SceneStateEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceMessageId,_tmpStatus,_tmpTimeLabel,_tmpLocationLabel,_tmpSituationSummary,_tmpPresentCharacterNames,_tmpPhysicalStateSummary,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of listByConversationIdFlow, run read-only and outside a transaction. The SQL
   * has no ORDER BY, so callers cannot rely on row order.
   */
  public override suspend fun listByConversationId(conversationId: String, status: String): List<SceneStateEntity> {
    val _sql: String = "SELECT * FROM scene_state WHERE conversation_id = ? AND status = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter positions follow the placeholders: 1 is conversation_id and 2 is status.
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimeLabel: Int = getColumnIndexOrThrow(_stmt, "time_label")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfSituationSummary: Int = getColumnIndexOrThrow(_stmt, "situation_summary")
        val _columnIndexOfPresentCharacterNames: Int = getColumnIndexOrThrow(_stmt, "present_character_names")
        val _columnIndexOfPhysicalStateSummary: Int = getColumnIndexOrThrow(_stmt, "physical_state_summary")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SceneStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SceneStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimeLabel: String
          _tmpTimeLabel = _stmt.getText(_columnIndexOfTimeLabel)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpSituationSummary: String
          _tmpSituationSummary = _stmt.getText(_columnIndexOfSituationSummary)
          val _tmpPresentCharacterNames: String
          _tmpPresentCharacterNames = _stmt.getText(_columnIndexOfPresentCharacterNames)
          val _tmpPhysicalStateSummary: String
          _tmpPhysicalStateSummary = _stmt.getText(_columnIndexOfPhysicalStateSummary)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SceneStateEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceMessageId,_tmpStatus,_tmpTimeLabel,_tmpLocationLabel,_tmpSituationSummary,_tmpPresentCharacterNames,_tmpPhysicalStateSummary,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches only when both id and status agree. A row with that id but a different status yields
   * null, and so does no row at all.
   */
  public override suspend fun getById(id: String, status: String): SceneStateEntity? {
    val _sql: String = "SELECT * FROM scene_state WHERE id = ? AND status = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimeLabel: Int = getColumnIndexOrThrow(_stmt, "time_label")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfSituationSummary: Int = getColumnIndexOrThrow(_stmt, "situation_summary")
        val _columnIndexOfPresentCharacterNames: Int = getColumnIndexOrThrow(_stmt, "present_character_names")
        val _columnIndexOfPhysicalStateSummary: Int = getColumnIndexOrThrow(_stmt, "physical_state_summary")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: SceneStateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimeLabel: String
          _tmpTimeLabel = _stmt.getText(_columnIndexOfTimeLabel)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpSituationSummary: String
          _tmpSituationSummary = _stmt.getText(_columnIndexOfSituationSummary)
          val _tmpPresentCharacterNames: String
          _tmpPresentCharacterNames = _stmt.getText(_columnIndexOfPresentCharacterNames)
          val _tmpPhysicalStateSummary: String
          _tmpPhysicalStateSummary = _stmt.getText(_columnIndexOfPhysicalStateSummary)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SceneStateEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceMessageId,_tmpStatus,_tmpTimeLabel,_tmpLocationLabel,_tmpSituationSummary,_tmpPresentCharacterNames,_tmpPhysicalStateSummary,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as listByConversationId, but observed. Room tracks changes per table, so the query
   * re-runs after any write to scene_state, including writes to rows of other conversations. Each
   * emitted list is unordered.
   */
  public override fun listByConversationIdFlow(conversationId: String, status: String): Flow<List<SceneStateEntity>> {
    val _sql: String = "SELECT * FROM scene_state WHERE conversation_id = ? AND status = ?"
    return createFlow(__db, false, arrayOf("scene_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimeLabel: Int = getColumnIndexOrThrow(_stmt, "time_label")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "location_label")
        val _columnIndexOfSituationSummary: Int = getColumnIndexOrThrow(_stmt, "situation_summary")
        val _columnIndexOfPresentCharacterNames: Int = getColumnIndexOrThrow(_stmt, "present_character_names")
        val _columnIndexOfPhysicalStateSummary: Int = getColumnIndexOrThrow(_stmt, "physical_state_summary")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SceneStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SceneStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimeLabel: String
          _tmpTimeLabel = _stmt.getText(_columnIndexOfTimeLabel)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpSituationSummary: String
          _tmpSituationSummary = _stmt.getText(_columnIndexOfSituationSummary)
          val _tmpPresentCharacterNames: String
          _tmpPresentCharacterNames = _stmt.getText(_columnIndexOfPresentCharacterNames)
          val _tmpPhysicalStateSummary: String
          _tmpPhysicalStateSummary = _stmt.getText(_columnIndexOfPhysicalStateSummary)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SceneStateEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceMessageId,_tmpStatus,_tmpTimeLabel,_tmpLocationLabel,_tmpSituationSummary,_tmpPresentCharacterNames,_tmpPhysicalStateSummary,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and updated_at to the same values on every row whose id is in ids, in one
   * statement run in a transaction. For example, ids = [a, b, c] builds "UPDATE scene_state SET
   * status = ?, updated_at = ? WHERE id IN (?,?,?)", binding status at 1, timestamp at 2, and a,
   * b, c at 3, 4, 5.
   */
  public override suspend fun updateStatusByIds(
    ids: List<String>,
    status: String,
    timestamp: Long,
  ): Unit {
    // The SQL is built on every call because the number of IN placeholders depends on ids.size,
    // which a fixed string cannot express.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE scene_state SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    // Adds one comma-separated ? per id. An empty list adds none and leaves IN (), which SQLite
    // accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        // Id binding starts at 3 because positions 1 and 2 hold status and timestamp. _argIndex
        // then rises by one per id so it stays in step with the placeholders.
        _argIndex = 3
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no rows, so a single step() runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as updateStatusByIds, but matched on source_message_id, so one message id can
   * change several scene states at once. Rows whose source_message_id is NULL never match, because
   * NULL equals no bound value.
   */
  public override suspend fun updateStatusBySourceMessageIds(
    sourceMessageIds: List<String>,
    status: String,
    timestamp: Long,
  ): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE scene_state SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE source_message_id IN (")
    val _inputSize: Int = sourceMessageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        // As in updateStatusByIds, the message ids fill positions 3 onward, after status and
        // timestamp.
        _argIndex = 3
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
   * Removes rows only where conversation_id and branch_path both equal the arguments. Other
   * branches of the same conversation are kept.
   */
  public override suspend fun deleteByConversationIdAndBranchPath(conversationId: String,
      branchPath: String): Unit {
    val _sql: String = "DELETE FROM scene_state WHERE conversation_id = ? AND branch_path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, branchPath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every scene state of the conversation, whatever its status or branch path.
   */
  public override suspend fun deleteByConversationId(conversationId: String): Unit {
    val _sql: String = "DELETE FROM scene_state WHERE conversation_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows by id outright, whereas updateStatusByIds only changes their status. Placeholders
   * start at 1 because there are no other parameters, so ids = [x, y] binds x at 1 and y at 2.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM scene_state WHERE id IN (")
    val _inputSize: Int = ids.size
    // An empty ids list produces IN (), so the DELETE removes nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: every field maps directly to a text or integer column, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
