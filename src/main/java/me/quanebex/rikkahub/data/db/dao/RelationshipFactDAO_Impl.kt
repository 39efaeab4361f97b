/*
 * Stores and queries relationship facts in the relationship_fact table of a RoomDatabase,
 * converting each row to a RelationshipFactEntity and back. Writes go through the insert adapter
 * or through UPDATE and DELETE statements built in each method, and performSuspending runs each
 * one as a write inside a transaction. One-shot reads run read-only without a transaction. Flow
 * reads use createFlow on relationship_fact, so they query again after any write to that table.
 * Each read binds its arguments, looks up all seventeen column indexes by name once, walks the
 * rows, and closes the statement in a finally block. The is_current and valid_to columns mark
 * whether a fact still holds, and status selects which rows a read returns.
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
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity

/**
 * Implements RelationshipFactDAO over the one RoomDatabase passed to the constructor. Its only
 * fields are that database and the insert adapter, both vals, so the class keeps no mutable state
 * of its own and every result comes from the database.
 */
@Suppress("UNCHECKED_CAST")
public class RelationshipFactDAO_Impl(
  __db: RoomDatabase,
) : RelationshipFactDAO {
  /**
   * Every method hands this database to performSuspending or createFlow, which supply the
   * connection that each prepared statement runs on.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Prepares one INSERT OR REPLACE text and binds each entity in turn, so upsertAll writes a whole
   * list with a single SQL string. If a row clashes with a unique constraint of an existing row,
   * the new row replaces the old one and the batch does not fail.
   */
  private val __insertAdapterOfRelationshipFactEntity: EntityInsertAdapter<RelationshipFactEntity> =
      object : EntityInsertAdapter<RelationshipFactEntity>() {
        // The seventeen column names and the seventeen placeholders follow the same order as the
        // bind indexes below. Adding a column means extending the column list, the VALUES
        // placeholders and bind together, or every later index shifts onto the wrong column.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `relationship_fact` (`id`,`conversation_id`,`branch_path`,`subject_card_id`,`subject_name`,`target_card_id`,`target_name`,`relation_type`,`summary`,`confidence`,`source_event_id`,`source_message_id`,`status`,`valid_from`,`valid_to`,`is_current`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Binds by 1-based position. Nullable fields need an explicit bindNull branch because
        // bindText and bindLong accept only non-null values.
        protected override fun bind(statement: SQLiteStatement, entity: RelationshipFactEntity) {
          // id, conversationId and branchPath are non-null properties, so they bind as text
          // directly with no null branch.
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.conversationId)
          statement.bindText(3, entity.branchPath)
          // The subject card id is optional. When it is null the column receives SQL NULL, and
          // every read below turns that back into a Kotlin null.
          val _tmpSubjectCardId: String? = entity.subjectCardId
          if (_tmpSubjectCardId == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpSubjectCardId)
          }
          statement.bindText(5, entity.subjectName)
          val _tmpTargetCardId: String? = entity.targetCardId
          if (_tmpTargetCardId == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpTargetCardId)
          }
          statement.bindText(7, entity.targetName)
          statement.bindText(8, entity.relationType)
          statement.bindText(9, entity.summary)
          // Confidence is a Float widened to Double for the REAL column. Widening is exact, so
          // 0.8f is stored as 0.800000011920929 and reads back as 0.8f after toFloat.
          statement.bindDouble(10, entity.confidence.toDouble())
          val _tmpSourceEventId: String? = entity.sourceEventId
          if (_tmpSourceEventId == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpSourceEventId)
          }
          // A fact whose source message id is null stores SQL NULL here.
          // updateStatusBySourceMessageIds can never select such a row, because NULL IN (...) is
          // not true.
          val _tmpSourceMessageId: String? = entity.sourceMessageId
          if (_tmpSourceMessageId == null) {
            statement.bindNull(12)
          } else {
            statement.bindText(12, _tmpSourceMessageId)
          }
          // Status is free text. The reads filter on exact equality with it, and the two status
          // updates compare it against the literal 'active'.
          statement.bindText(13, entity.status)
          // validFrom is always bound. validTo is NULL unless the entity already carries a value
          // or one of the closing updates later writes a timestamp into it.
          statement.bindLong(14, entity.validFrom)
          val _tmpValidTo: Long? = entity.validTo
          if (_tmpValidTo == null) {
            statement.bindNull(15)
          } else {
            statement.bindLong(15, _tmpValidTo)
          }
          // Booleans are stored as 1 or 0. The reads treat any nonzero value as true, and every
          // write in this class stores only 0 or 1, so the is_current = 1 filters agree with that
          // reading.
          val _tmp: Int = if (entity.isCurrent) 1 else 0
          statement.bindLong(16, _tmp.toLong())
          // updatedAt is the sort key for the ordered reads, which return the highest value first.
          statement.bindLong(17, entity.updatedAt)
        }
      }

  /**
   * Runs as a write inside a transaction, so if an insert fails part-way through the list, the
   * rows this call already wrote are rolled back. An empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<RelationshipFactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRelationshipFactEntity.insert(_connection, items)
  }

  /**
   * Returns every fact with the given status, current or not, newest updated_at first. The Flow
   * runs the query when collected and again after each change to relationship_fact, emitting a
   * fresh list each time.
   */
  public override fun listAllFlow(status: String): Flow<List<RelationshipFactEntity>> {
    val _sql: String = "SELECT * FROM relationship_fact WHERE status = ? ORDER BY updated_at DESC"
    // The table array tells createFlow which invalidations trigger a new query. The false means
    // the query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("relationship_fact")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex is a var because queries with several arguments advance it. Here status is the
      // only argument and takes index 1.
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        _stmt.bindText(_argIndex, status)
        // Indexes are looked up by name once before the loop, so the mapping does not depend on
        // the column order SELECT * returns. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // step returns false after the last row. With no matching rows the loop body never runs
        // and an empty list is emitted.
        while (_stmt.step()) {
          val _item: RelationshipFactEntity
          val _tmpId: String
          // Non-null fields are read with getText directly. Only the nullable columns are guarded
          // by an isNull check.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            // SQL NULL maps back to Kotlin null, undoing the bindNull done by the insert adapter.
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          // The REAL value comes back as a Double and is narrowed to Float, reversing the widening
          // done when it was bound.
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            // A closing timestamp is present only after a closing update or an upsert that carried
            // one. Otherwise valid_to reads as null.
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          // Read as Long, then narrowed to Int. The != 0 test that follows means any nonzero
          // stored value becomes true, for example 1 or 2.
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Constructor arguments are positional, in the same order as the fields the insert
          // adapter binds, so changing the entity's property order means changing this call too.
          _item =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      // The lambda's last expression is the list the Flow emits for this run of the query.
      _result
    }
  }

  /**
   * Same as listAllFlow but limited to rows whose is_current is 1. A fact drops out of this stream
   * once markNotCurrentByIds, markAllNotCurrent or a non-active status update sets the flag to 0.
   */
  public override fun listCurrentAllFlow(status: String): Flow<List<RelationshipFactEntity>> {
    val _sql: String =
        "SELECT * FROM relationship_fact WHERE is_current = 1 AND status = ? ORDER BY updated_at DESC"
    // It watches the same table, so any write to relationship_fact runs this query again, even
    // when no current row changed.
    return createFlow(__db, false, arrayOf("relationship_fact")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        _stmt.bindText(_argIndex, status)
        // The column lookup here matches listAllFlow. Only the WHERE clause of this query differs,
        // so both places must change together if a column is renamed.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // Each row is mapped field by field exactly as in listAllFlow.
        while (_stmt.step()) {
          val _item: RelationshipFactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
      } finally {
        // Closing in finally releases the statement on both normal exit and exception.
        _stmt.close()
      }
      _result
    }
  }

  /**
   * One-shot read of one conversation's facts with the given status, newest first. It includes
   * facts that are no longer current.
   */
  public override suspend fun listByConversationId(conversationId: String, status: String): List<RelationshipFactEntity> {
    val _sql: String =
        "\n        SELECT * FROM relationship_fact\n        WHERE conversation_id = ? AND status = ?\n        ORDER BY updated_at DESC\n        "
    // The flags true and false run it read-only without a transaction, which is enough for a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        // conversationId binds to the first placeholder and status to the second, matching their
        // order in the SQL text.
        _stmt.bindText(_argIndex, conversationId)
        // The index is set explicitly before each bind rather than incremented, so each value
        // lands on the placeholder it names.
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // Rows arrive already sorted by updated_at descending. Rows with equal updated_at keep
        // whatever order SQLite yields.
        while (_stmt.step()) {
          val _item: RelationshipFactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      // Returned as a plain list once the query completes. Later writes are not reflected, unlike
      // the Flow variants.
      _result
    }
  }

  /**
   * Streaming counterpart of listByConversationId with identical SQL. It queries again on any
   * relationship_fact change, including changes in other conversations.
   */
  public override fun listByConversationIdFlow(conversationId: String, status: String): Flow<List<RelationshipFactEntity>> {
    val _sql: String =
        "\n        SELECT * FROM relationship_fact\n        WHERE conversation_id = ? AND status = ?\n        ORDER BY updated_at DESC\n        "
    return createFlow(__db, false, arrayOf("relationship_fact")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        // Same binding order as the suspend variant: conversationId at 1, status at 2.
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        while (_stmt.step()) {
          val _item: RelationshipFactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  /**
   * Returns only the current facts of one conversation with the given status. After
   * markAllNotCurrent on that conversation it returns an empty list until new current rows are
   * upserted.
   */
  public override suspend fun listCurrentByConversationId(conversationId: String, status: String):
      List<RelationshipFactEntity> {
    val _sql: String =
        "\n        SELECT * FROM relationship_fact\n        WHERE conversation_id = ? AND is_current = 1 AND status = ?\n        ORDER BY updated_at DESC\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        // conversationId binds at 1 and status at 2. The is_current = 1 condition is a literal and
        // needs no binding.
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        while (_stmt.step()) {
          val _item: RelationshipFactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      // An empty list is returned when the conversation has no current rows with that status.
      _result
    }
  }

  /**
   * Fetches facts by id that also have the given status. Ids with no row, or whose row has another
   * status, are absent from the result. A duplicated id still yields its row once, because IN
   * tests each row a single time.
   */
  public override suspend fun listByIds(ids: List<String>, status: String):
      List<RelationshipFactEntity> {
    // The SQL is built per call because the number of placeholders depends on ids.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM relationship_fact WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas. For ids [a, b] the text becomes
    // id IN (?,?) AND status = ?.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND status = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<RelationshipFactEntity> = mutableListOf()
      try {
        // Ids bind to indexes 1 through n in list order.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Status goes right after the last id. With two ids it binds at index 3, and with an empty
        // list it binds at index 1.
        _argIndex = _inputSize + 1
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSubjectCardId: Int = getColumnIndexOrThrow(_stmt, "subject_card_id")
        val _columnIndexOfSubjectName: Int = getColumnIndexOrThrow(_stmt, "subject_name")
        val _columnIndexOfTargetCardId: Int = getColumnIndexOrThrow(_stmt, "target_card_id")
        val _columnIndexOfTargetName: Int = getColumnIndexOrThrow(_stmt, "target_name")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "source_event_id")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "valid_from")
        val _columnIndexOfValidTo: Int = getColumnIndexOrThrow(_stmt, "valid_to")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The query has no ORDER BY, so the order of the returned list is not tied to the order of
        // ids.
        while (_stmt.step()) {
          val _item_1: RelationshipFactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSubjectCardId: String?
          if (_stmt.isNull(_columnIndexOfSubjectCardId)) {
            _tmpSubjectCardId = null
          } else {
            _tmpSubjectCardId = _stmt.getText(_columnIndexOfSubjectCardId)
          }
          val _tmpSubjectName: String
          _tmpSubjectName = _stmt.getText(_columnIndexOfSubjectName)
          val _tmpTargetCardId: String?
          if (_stmt.isNull(_columnIndexOfTargetCardId)) {
            _tmpTargetCardId = null
          } else {
            _tmpTargetCardId = _stmt.getText(_columnIndexOfTargetCardId)
          }
          val _tmpTargetName: String
          _tmpTargetName = _stmt.getText(_columnIndexOfTargetName)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSourceEventId: String?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getText(_columnIndexOfSourceEventId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidTo: Long?
          if (_stmt.isNull(_columnIndexOfValidTo)) {
            _tmpValidTo = null
          } else {
            _tmpValidTo = _stmt.getLong(_columnIndexOfValidTo)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              RelationshipFactEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSubjectCardId,_tmpSubjectName,_tmpTargetCardId,_tmpTargetName,_tmpRelationType,_tmpSummary,_tmpConfidence,_tmpSourceEventId,_tmpSourceMessageId,_tmpStatus,_tmpValidFrom,_tmpValidTo,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item_1)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  /**
   * Closes the listed facts that are still current by setting is_current to 0 and valid_to to
   * timestamp. Status and updated_at are left unchanged.
   */
  public override suspend fun markNotCurrentByIds(
    ids: List<String>,
    timestamp: Long,
  ): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    // timestamp is the first placeholder, so the ids start at index 2.
    _stringBuilder.append("UPDATE relationship_fact SET is_current = 0, valid_to = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The is_current = 1 condition keeps rows that are already closed from having their earlier
    // valid_to overwritten. For ids [x, y] the text ends id IN (?,?) AND is_current = 1, with x
    // bound at 2 and y at 3.
    _stringBuilder.append(") AND is_current = 1")
    val _sql: String = _stringBuilder.toString()
    // Write mode inside a transaction, so the single UPDATE applies to all matching rows or to
    // none.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step executes the UPDATE. It returns no rows, and the number of rows changed is not
        // passed back to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and updated_at on every listed id. The CASE expressions compare the bound status
   * with 'active' inside SQL, so one statement covers both outcomes.
   */
  public override suspend fun updateStatusByIds(
    ids: List<String>,
    status: String,
    timestamp: Long,
  ): Unit {
    // Any status other than 'active' also clears is_current and closes valid_to at the timestamp.
    val _stringBuilder: StringBuilder = StringBuilder()
    // The leading newlines and spaces only shape the SQL text, and SQLite ignores them.
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE relationship_fact")
    _stringBuilder.append("\n")
    // Placeholder 1 is the new status.
    _stringBuilder.append("        SET status = ")
    _stringBuilder.append("?")
    // Placeholder 2 repeats the status for the first CASE. With 'active' the existing is_current
    // is kept, so reactivating a closed fact leaves it at 0 rather than making it current again.
    _stringBuilder.append(", is_current = CASE WHEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" = 'active' THEN is_current ELSE 0 END,")
    _stringBuilder.append("\n")
    // Placeholders 3 and 4 are status and timestamp. Because this WHERE has no is_current filter,
    // a non-active status overwrites valid_to even on rows already closed. For example, status
    // 'archived' at 1000 leaves is_current 0, valid_to 1000 and updated_at 1000.
    _stringBuilder.append("            valid_to = CASE WHEN ")
    _stringBuilder.append("?")
    // The comparison with 'active' uses SQLite's default binary text equality, so a value such as
    // 'Active' counts as non-active and closes the fact.
    _stringBuilder.append(" = 'active' THEN valid_to ELSE ")
    _stringBuilder.append("?")
    _stringBuilder.append(" END,")
    _stringBuilder.append("\n")
    // Placeholder 5 is the timestamp again, and it applies whatever the status.
    _stringBuilder.append("            updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE id IN (")
    // Ids bind from index 6 onward, so two ids take indexes 6 and 7.
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Status is bound three times because each ? is a separate parameter, even when the value
        // repeats.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindText(_argIndex, status)
        _argIndex = 4
        // The timestamp at index 4 feeds the valid_to CASE, and the one at index 5 feeds the
        // updated_at assignment.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 5
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 6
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

  /**
   * Applies the same status change as updateStatusByIds but selects rows by source_message_id, so
   * one call reaches every fact that carries any of the listed message ids.
   */
  public override suspend fun updateStatusBySourceMessageIds(
    sourceMessageIds: List<String>,
    status: String,
    timestamp: Long,
  ): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE relationship_fact")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", is_current = CASE WHEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" = 'active' THEN is_current ELSE 0 END,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            valid_to = CASE WHEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" = 'active' THEN valid_to ELSE ")
    _stringBuilder.append("?")
    _stringBuilder.append(" END,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    // Only the WHERE column differs from updateStatusByIds. The five leading placeholders bind
    // identically.
    _stringBuilder.append("        WHERE source_message_id IN (")
    val _inputSize: Int = sourceMessageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindText(_argIndex, status)
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 5
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 6
        // Message ids bind from index 6. An id that no fact carries changes nothing.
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
   * Closes every current fact of one conversation at timestamp without changing status or
   * updated_at. Rows that are already closed keep their valid_to.
   */
  public override suspend fun markAllNotCurrent(conversationId: String, timestamp: Long): Unit {
    val _sql: String =
        "\n        UPDATE relationship_fact\n        SET is_current = 0, valid_to = ?\n        WHERE conversation_id = ? AND is_current = 1\n        "
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // timestamp binds first and conversationId second, which is the reverse of the method's
        // parameter order because it follows the placeholders in the SQL.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the conversation regardless of status or is_current. Any Flow read
   * watching relationship_fact emits again afterwards.
   */
  public override suspend fun deleteByConversationId(conversationId: String): Unit {
    val _sql: String = "DELETE FROM relationship_fact WHERE conversation_id = ?"
    performSuspending(__db, false, true) { _connection ->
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
   * getRequiredConverters returns an empty list because every field is bound and read through the
   * built-in text, long or double calls, with no type converter involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
