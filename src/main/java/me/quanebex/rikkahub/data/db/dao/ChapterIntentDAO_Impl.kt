/*
 * Stores chapter records for each conversation and branch in the chapter_intent SQLite table
 * through Room, and reads them back as ChapterIntentEntity objects. Inserts go through one insert
 * adapter built in init; updates and deletes use prepared SQL. Every write runs through
 * performSuspending on a writable connection inside its own transaction. One-shot reads use a
 * read-only connection with no transaction, and the two Flow methods use createFlow, so their
 * query re-runs whenever chapter_intent changes. Every read maps columns by name into the same
 * eleven-argument constructor, and the is_current flag is how one row per conversation and branch
 * is marked current.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity

class ChapterIntentDAO_Impl(
  __db: RoomDatabase,
) : ChapterIntentDAO {
  /**
   * Set once in init and passed to every performSuspending and createFlow call, so every statement
   * runs on a connection taken from this database.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsert, so the INSERT text and its binding order are defined in one
   * place.
   */
  private val __insertAdapterOfChapterIntentEntity: EntityInsertAdapter<ChapterIntentEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfChapterIntentEntity = object : EntityInsertAdapter<ChapterIntentEntity>() {
      // INSERT OR REPLACE deletes any row that clashes on a primary key or unique constraint and
      // then inserts the new one. Upsert therefore never fails on a duplicate key, but it
      // overwrites every column, including is_current.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chapter_intent` (`id`,`conversation_id`,`branch_path`,`short_goal`,`required_beats`,`blocked_decisions`,`pacing_state`,`open_questions`,`confidence`,`is_current`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column list in createQuery exactly; eight of
      // the columns are text, so swapping two of those binds would store values in the wrong
      // columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ChapterIntentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.branchPath)
        statement.bindText(4, entity.shortGoal)
        statement.bindText(5, entity.requiredBeats)
        statement.bindText(6, entity.blockedDecisions)
        statement.bindText(7, entity.pacingState)
        statement.bindText(8, entity.openQuestions)
        // The Float is widened to Double for SQLite's REAL storage and narrowed again on read, so
        // 0.1f is stored as 0.10000000149011612 and comes back as 0.1f.
        statement.bindDouble(9, entity.confidence.toDouble())
        // SQLite has no boolean type, so true is stored as 1 and false as 0; getCurrent matches
        // only the literal 1.
        val _tmp: Int = if (entity.isCurrent) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.updatedAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true) and
   * suspends until the write finishes; flows watching chapter_intent re-emit after it commits.
   */
  public override suspend fun upsert(item: ChapterIntentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChapterIntentEntity.insert(_connection, item)
  }

  /**
   * Returns rows from all conversations, newest updated_at first; SQLite picks the order of rows
   * whose updated_at values are equal.
   */
  public override fun listAllFlow(): Flow<List<ChapterIntentEntity>> {
    val _sql: String = "SELECT * FROM chapter_intent ORDER BY updated_at DESC"
    // createFlow watches the whole chapter_intent table, so any write to it, for any conversation,
    // re-runs this query and emits a fresh list, even one equal to the last.
    return createFlow(__db, false, arrayOf("chapter_intent")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even if a column lookup or the row mapping
      // throws.
      try {
        // Indexes are looked up by name each time the query runs, so the column order of SELECT *
        // does not matter; a missing column makes getColumnIndexOrThrow throw rather than read the
        // wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfShortGoal: Int = getColumnIndexOrThrow(_stmt, "short_goal")
        val _columnIndexOfRequiredBeats: Int = getColumnIndexOrThrow(_stmt, "required_beats")
        val _columnIndexOfBlockedDecisions: Int = getColumnIndexOrThrow(_stmt, "blocked_decisions")
        val _columnIndexOfPacingState: Int = getColumnIndexOrThrow(_stmt, "pacing_state")
        val _columnIndexOfOpenQuestions: Int = getColumnIndexOrThrow(_stmt, "open_questions")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ChapterIntentEntity> = mutableListOf()
        // step() moves forward one row at a time and returns false after the last, so an empty
        // table gives an empty list, not null.
        while (_stmt.step()) {
          val _item: ChapterIntentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpShortGoal: String
          _tmpShortGoal = _stmt.getText(_columnIndexOfShortGoal)
          val _tmpRequiredBeats: String
          _tmpRequiredBeats = _stmt.getText(_columnIndexOfRequiredBeats)
          val _tmpBlockedDecisions: String
          _tmpBlockedDecisions = _stmt.getText(_columnIndexOfBlockedDecisions)
          val _tmpPacingState: String
          _tmpPacingState = _stmt.getText(_columnIndexOfPacingState)
          val _tmpOpenQuestions: String
          _tmpOpenQuestions = _stmt.getText(_columnIndexOfOpenQuestions)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          // Any nonzero stored value reads as true, so 1 and 2 both count as current.
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments must follow the entity constructor's parameter order, which matches the
          // column order the insert adapter writes.
          _item = ChapterIntentEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpShortGoal,_tmpRequiredBeats,_tmpBlockedDecisions,_tmpPacingState,_tmpOpenQuestions,_tmpConfidence,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one conversation's rows across all of its branches, newest first, on a read-only
   * connection with no transaction; an unknown conversationId gives an empty list.
   */
  public override suspend fun listByConversationId(conversationId: String): List<ChapterIntentEntity> {
    val _sql: String = "SELECT * FROM chapter_intent WHERE conversation_id = ? ORDER BY updated_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // conversationId is bound as a parameter, not pasted into the SQL, so quotes inside it
        // cannot change the statement.
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfShortGoal: Int = getColumnIndexOrThrow(_stmt, "short_goal")
        val _columnIndexOfRequiredBeats: Int = getColumnIndexOrThrow(_stmt, "required_beats")
        val _columnIndexOfBlockedDecisions: Int = getColumnIndexOrThrow(_stmt, "blocked_decisions")
        val _columnIndexOfPacingState: Int = getColumnIndexOrThrow(_stmt, "pacing_state")
        val _columnIndexOfOpenQuestions: Int = getColumnIndexOrThrow(_stmt, "open_questions")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ChapterIntentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChapterIntentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpShortGoal: String
          _tmpShortGoal = _stmt.getText(_columnIndexOfShortGoal)
          val _tmpRequiredBeats: String
          _tmpRequiredBeats = _stmt.getText(_columnIndexOfRequiredBeats)
          val _tmpBlockedDecisions: String
          _tmpBlockedDecisions = _stmt.getText(_columnIndexOfBlockedDecisions)
          val _tmpPacingState: String
          _tmpPacingState = _stmt.getText(_columnIndexOfPacingState)
          val _tmpOpenQuestions: String
          _tmpOpenQuestions = _stmt.getText(_columnIndexOfOpenQuestions)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ChapterIntentEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpShortGoal,_tmpRequiredBeats,_tmpBlockedDecisions,_tmpPacingState,_tmpOpenQuestions,_tmpConfidence,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row flagged current for one conversation and branch, or null when none is flagged.
   */
  public override suspend fun getCurrent(conversationId: String, branchPath: String): ChapterIntentEntity? {
    // LIMIT 1 with no ORDER BY means that if several rows for the pair still have is_current = 1,
    // SQLite decides which one comes back; the result is only predictable when one row per pair is
    // current.
    val _sql: String =
        "SELECT * FROM chapter_intent WHERE conversation_id = ? AND branch_path = ? AND is_current = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, branchPath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfShortGoal: Int = getColumnIndexOrThrow(_stmt, "short_goal")
        val _columnIndexOfRequiredBeats: Int = getColumnIndexOrThrow(_stmt, "required_beats")
        val _columnIndexOfBlockedDecisions: Int = getColumnIndexOrThrow(_stmt, "blocked_decisions")
        val _columnIndexOfPacingState: Int = getColumnIndexOrThrow(_stmt, "pacing_state")
        val _columnIndexOfOpenQuestions: Int = getColumnIndexOrThrow(_stmt, "open_questions")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: ChapterIntentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpShortGoal: String
          _tmpShortGoal = _stmt.getText(_columnIndexOfShortGoal)
          val _tmpRequiredBeats: String
          _tmpRequiredBeats = _stmt.getText(_columnIndexOfRequiredBeats)
          val _tmpBlockedDecisions: String
          _tmpBlockedDecisions = _stmt.getText(_columnIndexOfBlockedDecisions)
          val _tmpPacingState: String
          _tmpPacingState = _stmt.getText(_columnIndexOfPacingState)
          val _tmpOpenQuestions: String
          _tmpOpenQuestions = _stmt.getText(_columnIndexOfOpenQuestions)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ChapterIntentEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpShortGoal,_tmpRequiredBeats,_tmpBlockedDecisions,_tmpPacingState,_tmpOpenQuestions,_tmpConfidence,_tmpIsCurrent,_tmpUpdatedAt)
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
   * Runs the same query as listByConversationId, but as a Flow. It re-runs on any write to
   * chapter_intent, including writes for other conversations, and keeps the same conversationId
   * for the life of the flow.
   */
  public override fun listByConversationIdFlow(conversationId: String): Flow<List<ChapterIntentEntity>> {
    val _sql: String = "SELECT * FROM chapter_intent WHERE conversation_id = ? ORDER BY updated_at DESC"
    return createFlow(__db, false, arrayOf("chapter_intent")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfShortGoal: Int = getColumnIndexOrThrow(_stmt, "short_goal")
        val _columnIndexOfRequiredBeats: Int = getColumnIndexOrThrow(_stmt, "required_beats")
        val _columnIndexOfBlockedDecisions: Int = getColumnIndexOrThrow(_stmt, "blocked_decisions")
        val _columnIndexOfPacingState: Int = getColumnIndexOrThrow(_stmt, "pacing_state")
        val _columnIndexOfOpenQuestions: Int = getColumnIndexOrThrow(_stmt, "open_questions")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "is_current")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ChapterIntentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChapterIntentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpShortGoal: String
          _tmpShortGoal = _stmt.getText(_columnIndexOfShortGoal)
          val _tmpRequiredBeats: String
          _tmpRequiredBeats = _stmt.getText(_columnIndexOfRequiredBeats)
          val _tmpBlockedDecisions: String
          _tmpBlockedDecisions = _stmt.getText(_columnIndexOfBlockedDecisions)
          val _tmpPacingState: String
          _tmpPacingState = _stmt.getText(_columnIndexOfPacingState)
          val _tmpOpenQuestions: String
          _tmpOpenQuestions = _stmt.getText(_columnIndexOfOpenQuestions)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          val _tmpIsCurrent: Boolean
          _tmpIsCurrent = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ChapterIntentEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpShortGoal,_tmpRequiredBeats,_tmpBlockedDecisions,_tmpPacingState,_tmpOpenQuestions,_tmpConfidence,_tmpIsCurrent,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears is_current on every row of the given conversation and branch except exceptId, in one
   * transaction, but never sets exceptId's own flag. Making that row current takes an upsert,
   * which runs as a separate transaction. Example: if rows A, B and C on branch "x" are all
   * current and exceptId is B, only B stays current.
   */
  public override suspend fun markOtherBranchItemsNotCurrent(
    conversationId: String,
    branchPath: String,
    exceptId: String,
  ): Unit {
    val _sql: String =
        "UPDATE chapter_intent SET is_current = 0 WHERE conversation_id = ? AND branch_path = ? AND id != ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, branchPath)
        _argIndex = 3
        _stmt.bindText(_argIndex, exceptId)
        // A single step() runs the UPDATE; the count of changed rows is not read, so matching no
        // rows is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the flag on one row by id; an id with no matching row changes nothing, and updated_at
   * is not touched, so list order does not shift.
   */
  public override suspend fun markNotCurrent(id: String): Unit {
    val _sql: String = "UPDATE chapter_intent SET is_current = 0 WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of the conversation on all branches in one transaction, after which flows on
   * chapter_intent emit lists without those rows.
   */
  public override suspend fun deleteByConversationId(conversationId: String): Unit {
    val _sql: String = "DELETE FROM chapter_intent WHERE conversation_id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every field binds directly as text, real or integer, with no
   * type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
