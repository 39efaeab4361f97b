/*
 * Stores and reads the rows of the user_preference_memory table for UserPreferenceMemoryDAO,
 * turning each row into a UserPreferenceMemoryEntity with twenty fields and back. Upserts go
 * through one shared insert adapter that replaces any row with a clashing key. Status changes,
 * deactivation and deletion each run a single UPDATE or DELETE statement. Every write runs as a
 * suspending call inside a transaction. Reads either suspend once and return a list, or return a
 * Flow that reruns its SELECT whenever user_preference_memory changes, so any of the writes here
 * makes every collected Flow query again. The only state the methods share is the database handle
 * and the insert adapter, both fixed at construction, and every read decodes columns by name in
 * the same way.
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
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity

@Suppress(
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * Implements UserPreferenceMemoryDAO over the given RoomDatabase. The constructor parameter is
 * stored in the field of the same name. Each method borrows a connection only for the length of
 * one performSuspending or createFlow block and never keeps it.
 */
public class UserPreferenceMemoryDAO_Impl(
    __db: RoomDatabase,
) : UserPreferenceMemoryDAO {
  /**
   * Database through which every method gets a connection. It is also the source of the
   * table-change notifications that make the Flow methods rerun.
   */
  private val __db: RoomDatabase

  /**
   * Single reusable adapter that turns one entity into one INSERT OR REPLACE execution. All
   * upsertAll calls share it, so it holds only the SQL and the binding rules, never per-call data.
   */
  private val __insertAdapterOfUserPreferenceMemoryEntity: EntityInsertAdapter<UserPreferenceMemoryEntity>
  /**
   * Both fields are assigned here rather than where they are declared, so the adapter exists once
   * per DAO instance before any method can use it.
   */
  init {
    this.__db = __db
    // The anonymous subclass supplies only the SQL text and the binding rules.
    // EntityInsertAdapter.insert prepares the statement and runs it once per entity.
    this.__insertAdapterOfUserPreferenceMemoryEntity = object :
        EntityInsertAdapter<UserPreferenceMemoryEntity>() {
      // With INSERT OR REPLACE, a new row that clashes with an existing key makes SQLite delete
      // the old row and insert the new one. Every column is therefore overwritten, including
      // created_at, which takes whatever the entity carries rather than keeping the stored value.
      // The order of the column list fixes the 1-based indexes that bind uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_preference_memory` (`id`,`scope_type`,`conversation_id`,`branch_path`,`preference_type`,`category`,`preference`,`summary`,`evidence`,`positive_examples`,`negative_examples`,`signals`,`strength`,`confidence`,`status`,`applicability`,`source_message_id`,`is_active`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 20 in exactly the order of the column list above. Adding or
      // reordering a column means changing both places together, or values land in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: UserPreferenceMemoryEntity) {
        // The id goes first as plain text. It is the value that listByIds, updateStatus and
        // deactivate match on.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scopeType)
        statement.bindText(3, entity.conversationId)
        statement.bindText(4, entity.branchPath)
        statement.bindText(5, entity.preferenceType)
        statement.bindText(6, entity.category)
        statement.bindText(7, entity.preference)
        statement.bindText(8, entity.summary)
        statement.bindText(9, entity.evidence)
        statement.bindText(10, entity.positiveExamples)
        statement.bindText(11, entity.negativeExamples)
        statement.bindText(12, entity.signals)
        // Floats are widened to Double for the REAL column, and the readers narrow them back with
        // toFloat. A Float widened and then narrowed is unchanged, so 0.7f comes back as 0.7f even
        // though the stored REAL is about 0.699999988.
        statement.bindDouble(13, entity.strength.toDouble())
        statement.bindDouble(14, entity.confidence.toDouble())
        // Status is free text here. The reads compare it with the literals 'active' and
        // 'candidate', so a row holding any other value is left out of the queries that filter on
        // status.
        statement.bindText(15, entity.status)
        statement.bindText(16, entity.applicability)
        // source_message_id is the one nullable field, so a null has to go through bindNull. The
        // other text fields are passed straight to bindText, which takes a non-null String.
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSourceMessageId)
        }
        // The Boolean is stored as INTEGER 1 or 0. The readers treat any nonzero value as true,
        // while the SQL filters compare is_active = 1 literally.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(18, _tmp.toLong())
        // Timestamps are bound as raw Long values with no conversion. The ORDER BY updated_at DESC
        // clauses compare these integers, so larger values sort first.
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.updatedAt)
      }
    }
  }

  /**
   * Writes the whole list in one transaction (third argument true) on a writable connection
   * (second argument false). Either every item is stored or, if any insert throws, none are, and
   * an empty list runs no statement. Two items in one call that clash on a key leave only the
   * later one, because the second INSERT OR REPLACE removes the first.
   */
  public override suspend fun upsertAll(items: List<UserPreferenceMemoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserPreferenceMemoryEntity.insert(_connection, items)
  }

  /**
   * Emits every row that has both is_active = 1 and status 'active', newest updated_at first. Rows
   * with status 'candidate' or any other status are left out, unlike listVisibleAllFlow.
   */
  public override fun listActiveAllFlow(): Flow<List<UserPreferenceMemoryEntity>> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE is_active = 1 AND status = 'active' ORDER BY updated_at DESC"
    // createFlow runs the block now and again after each change to user_preference_memory. The
    // table-name array is what ties this Flow to that table's invalidation. The second argument
    // false means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("user_preference_memory"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or row decode
      // throws, so a failing read does not leave it open.
      try {
        // Column positions are looked up by name once per run, before any row is stepped, so the
        // order in which SELECT * returns columns does not matter. A missing column makes
        // getColumnIndexOrThrow throw instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // A new list is built on each run, so every emission is a separate list. When no row
        // matches, the result is an empty list, not null.
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, so each matched row is
        // read exactly once, in ORDER BY order.
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          // The REAL column is read as a Double and narrowed back to the Float type of the entity.
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          // NULL is tested with isNull before reading, so a row without a source message yields
          // Kotlin null rather than a text value.
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          // is_active is read as a Long and narrowed to Int before the != 0 test. Every row
          // reaching this point already satisfied is_active = 1, so each emitted item has isActive
          // true.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position, so their order has to follow the parameter order of
          // the UserPreferenceMemoryEntity constructor.
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The finished list is the value of the block, and createFlow emits it.
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Decodes rows the same way as listActiveAllFlow but drops the status condition. Every row with
   * is_active = 1 is emitted whatever its status, so a 'candidate' row appears here but not there.
   * A row switched off by deactivate is excluded from both.
   */
  public override fun listVisibleAllFlow(): Flow<List<UserPreferenceMemoryEntity>> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE is_active = 1 ORDER BY updated_at DESC"
    // Reruns on any change to user_preference_memory, including rows this query filters out, so a
    // write anywhere in the table still triggers a fresh query.
    return createFlow(__db, false, arrayOf("user_preference_memory"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // One fresh list per rerun, holding all visible rows of every conversation, newest update
        // first.
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          // Always true here, because the WHERE clause keeps only is_active = 1 rows.
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * One-shot read of the rows of a single conversation that are active with status 'active',
   * ranked by highest strength first, then confidence, then most recent updated_at. For example,
   * rows with (strength 0.9, confidence 0.5), (0.9, 0.8) and (0.4, 1.0) come back as (0.9, 0.8),
   * (0.9, 0.5), (0.4, 1.0).
   */
  public override suspend fun listActiveByConversationId(conversationId: String):
      List<UserPreferenceMemoryEntity> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE conversation_id = ? AND is_active = 1 AND status = 'active' ORDER BY strength DESC, confidence DESC, updated_at DESC"
    // Read-only true and transaction false: the query runs once on a reader connection, and the
    // caller suspends until the full list is built.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has only one placeholder, so the index stays at 1.
      var _argIndex: Int = 1
      try {
        // The id is bound as a parameter rather than pasted into the SQL, so quotes or other
        // characters in it are matched as plain text. An id that matches no row yields an empty
        // list.
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        // Rows arrive already ranked by the three ORDER BY keys, so the list keeps that ranking
        // without sorting in Kotlin.
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          // strength is the first ORDER BY key, and its value survives the Double-to-Float round
          // trip exactly.
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list becomes the return value of performSuspending and therefore of this method.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of listActiveByConversationId, with the same filter and ranking. The conversationId
   * captured at call time is bound again on every rerun.
   */
  public override fun listActiveByConversationIdFlow(conversationId: String):
      Flow<List<UserPreferenceMemoryEntity>> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE conversation_id = ? AND is_active = 1 AND status = 'active' ORDER BY strength DESC, confidence DESC, updated_at DESC"
    return createFlow(__db, false, arrayOf("user_preference_memory"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding happens inside the block, so each rerun prepares and binds a new statement
        // rather than reusing one.
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        // The list is rebuilt in full on every table change, even when only another conversation's
        // rows changed.
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // Emitted as the current ranked snapshot for this conversation.
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Unlike listActiveByConversationIdFlow, this keeps rows of every status. It still applies
   * is_active = 1, so deactivated rows of the conversation stay hidden. Ordering is by updated_at
   * only, newest first, with no strength ranking.
   */
  public override fun listAllByConversationIdFlow(conversationId: String):
      Flow<List<UserPreferenceMemoryEntity>> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE conversation_id = ? AND is_active = 1 ORDER BY updated_at DESC"
    // Tied to the same table as the other Flows, so a deleteByConversationId for this id makes it
    // emit an empty list.
    return createFlow(__db, false, arrayOf("user_preference_memory"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          // Strength is decoded here even though this query does not sort on it.
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // A conversation with no visible rows produces an empty list on every run.
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * One-shot read of the rows of a conversation whose status is exactly 'candidate' and which have
   * is_active = 1, newest first. A row moved to another status with updateStatus drops out, and
   * the updatedAt passed there also changes a row's place in this ordering.
   */
  public override suspend fun listCandidatesByConversationId(conversationId: String):
      List<UserPreferenceMemoryEntity> {
    val _sql: String =
        "SELECT * FROM user_preference_memory WHERE conversation_id = ? AND is_active = 1 AND status = 'candidate' ORDER BY updated_at DESC"
    // Runs on a read-only connection without a transaction. A status change made at the same
    // moment may or may not appear in this result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        // Each row reached here has status 'candidate', so _tmpStatus always reads back as that
        // literal.
        while (_stmt.step()) {
          val _item: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // Returned in newest-first order; an empty list means the conversation has no pending
        // candidates.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list at call time with one ? per id, so the SQL text changes with ids.size;
   * three ids give "... WHERE id IN (?,?,?)". No is_active or status filter applies here, so
   * deactivated and candidate rows are returned too. With no ORDER BY, rows come back in whatever
   * order SQLite picks, not in the order of ids.
   */
  public override suspend fun listByIds(ids: List<String>): List<UserPreferenceMemoryEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM user_preference_memory WHERE id IN (")
    val _inputSize: Int = ids.size
    // An empty ids list adds no placeholders and leaves "IN ()", which SQLite accepts as matching
    // nothing, so the result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fills placeholders 1 to n in list order. A duplicate id is bound twice, but its row is
        // still returned once, because IN tests membership row by row.
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScopeType: Int = getColumnIndexOrThrow(_stmt, "scope_type")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfPreferenceType: Int = getColumnIndexOrThrow(_stmt, "preference_type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPreference: Int = getColumnIndexOrThrow(_stmt, "preference")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfPositiveExamples: Int = getColumnIndexOrThrow(_stmt, "positive_examples")
        val _columnIndexOfNegativeExamples: Int = getColumnIndexOrThrow(_stmt, "negative_examples")
        val _columnIndexOfSignals: Int = getColumnIndexOrThrow(_stmt, "signals")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfApplicability: Int = getColumnIndexOrThrow(_stmt, "applicability")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserPreferenceMemoryEntity> = mutableListOf()
        // Ids that have no row simply produce nothing, so the result can be shorter than ids.
        while (_stmt.step()) {
          val _item_1: UserPreferenceMemoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScopeType: String
          _tmpScopeType = _stmt.getText(_columnIndexOfScopeType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpPreferenceType: String
          _tmpPreferenceType = _stmt.getText(_columnIndexOfPreferenceType)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPreference: String
          _tmpPreference = _stmt.getText(_columnIndexOfPreference)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpEvidence: String
          _tmpEvidence = _stmt.getText(_columnIndexOfEvidence)
          val _tmpPositiveExamples: String
          _tmpPositiveExamples = _stmt.getText(_columnIndexOfPositiveExamples)
          val _tmpNegativeExamples: String
          _tmpNegativeExamples = _stmt.getText(_columnIndexOfNegativeExamples)
          val _tmpSignals: String
          _tmpSignals = _stmt.getText(_columnIndexOfSignals)
          val _tmpStrength: Float
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength).toFloat()
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpApplicability: String
          _tmpApplicability = _stmt.getText(_columnIndexOfApplicability)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              UserPreferenceMemoryEntity(_tmpId,_tmpScopeType,_tmpConversationId,_tmpBranchPath,_tmpPreferenceType,_tmpCategory,_tmpPreference,_tmpSummary,_tmpEvidence,_tmpPositiveExamples,_tmpNegativeExamples,_tmpSignals,_tmpStrength,_tmpConfidence,_tmpStatus,_tmpApplicability,_tmpSourceMessageId,_tmpIsActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        // Returned unsorted; callers needing the input order must rearrange it themselves.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and updated_at of one row, chosen by id, inside a write transaction. An id with no
   * row changes nothing and raises no error. is_active is not touched, so a deactivated row stays
   * hidden from the is_active = 1 reads even after its status changes.
   */
  public override suspend fun updateStatus(
    id: String,
    status: String,
    updatedAt: Long,
  ) {
    val _sql: String =
        "UPDATE user_preference_memory SET status = ?, updated_at = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholders are filled in SQL order (status, updated_at, id), not in parameter order,
        // which is why the id goes last.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // step runs the UPDATE once; the number of changed rows is not passed back to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes a row by setting is_active = 0. The row stays in the table and still appears in
   * listByIds, but every other read here filters it out. updated_at is left as it was, and calling
   * this twice or for an unknown id changes nothing more.
   */
  public override suspend fun deactivate(id: String) {
    val _sql: String = "UPDATE user_preference_memory SET is_active = 0 WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A single step runs the UPDATE, and the transaction commits when the block returns.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the conversation, active or not and of any status, in one write
   * transaction. Unlike deactivate, this cannot be undone through the DAO. Collected Flows over
   * the table then rerun.
   */
  public override suspend fun deleteByConversationId(conversationId: String) {
    val _sql: String = "DELETE FROM user_preference_memory WHERE conversation_id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        // One step deletes every matching row at once; zero matches is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, since every entity field maps straight to TEXT, REAL or INTEGER
   * through the bind and read calls above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
