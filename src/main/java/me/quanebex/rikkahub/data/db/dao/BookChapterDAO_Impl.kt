/*
 * Implements BookChapterDAO over Room's SQLite driver API. One insert adapter writes whole
 * chapters. Three list queries read them back: two as flows that re-run whenever book_chapter
 * changes and one as a one-shot suspending read. Two further queries each look up a single row.
 * Two UPDATE statements change a chapter's status or goal in place. Every read prepares a
 * statement, binds its arguments from position 1, resolves column positions by name, steps through
 * the rows building BookChapterEntity in constructor order, and closes the statement in finally.
 * Writes go through performSuspending with the read-only flag off and the transaction flag on;
 * reads do the opposite.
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
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity

/**
 * Maps book_chapter rows to BookChapterEntity one to one; chapters sort by their chapter_index
 * column.
 */
class BookChapterDAO_Impl(
  __db: RoomDatabase,
) : BookChapterDAO {
  /**
   * The database that every call goes through; its connections back both the flows and the
   * suspending calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every upsert; it holds the INSERT text and binds one entity
   * per call.
   */
  private val __insertAdapterOfBookChapterEntity: EntityInsertAdapter<BookChapterEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfBookChapterEntity = object : EntityInsertAdapter<BookChapterEntity>() {
      // OR REPLACE turns a uniqueness conflict into delete-then-insert. The stored row therefore
      // takes every value of the new entity, created_at included, rather than merging with the old
      // row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `book_chapter` (`id`,`conversation_id`,`branch_path`,`chapter_index`,`title`,`summary`,`goal`,`start_message_id`,`end_message_id`,`status`,`created_at`,`completed_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 follow the INSERT's column list. Reordering either side without the
      // other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BookChapterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.branchPath)
        // The Int index is widened to Long, because SQLite integers bind as 64-bit.
        statement.bindLong(4, entity.chapterIndex.toLong())
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.summary)
        statement.bindText(7, entity.goal)
        // Nullable fields bind SQL NULL explicitly, because bindText only accepts a non-null
        // String.
        val _tmpStartMessageId: String? = entity.startMessageId
        if (_tmpStartMessageId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStartMessageId)
        }
        val _tmpEndMessageId: String? = entity.endMessageId
        if (_tmpEndMessageId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndMessageId)
        }
        // status is free text. getActive looks for "active", and completeActiveChapters changes
        // "active" to "completed".
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.createdAt)
        // completed_at may be NULL; completeActiveChapters is what sets it on active rows.
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCompletedAt)
        }
        statement.bindLong(13, entity.updatedAt)
      }
    }
  }

  /**
   * Runs in a write transaction. The adapter prepares, binds and steps the INSERT on the given
   * connection, and the call resumes only after the row is stored.
   */
  public override suspend fun upsert(item: BookChapterEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookChapterEntity.insert(_connection, item)
  }

  /**
   * A Flow that re-runs this query each time Room sees book_chapter change and emits the whole
   * list each time; nothing runs until it is collected.
   */
  public override fun listAllFlow(): Flow<List<BookChapterEntity>> {
    // Sorting by conversation first keeps each conversation's chapters together; for example, rows
    // (b,0), (a,1), (a,0) come out as (a,0), (a,1), (b,0).
    val _sql: String = "SELECT * FROM book_chapter ORDER BY conversation_id ASC, chapter_index ASC"
    // The table list names what to watch, so a write to any other table does not re-run this
    // query.
    return createFlow(__db, false, arrayOf("book_chapter")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name once per run, so SELECT * works whatever the table's column
        // order; a column missing from the result throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGoal: Int = getColumnIndexOrThrow(_stmt, "goal")
        val _columnIndexOfStartMessageId: Int = getColumnIndexOrThrow(_stmt, "start_message_id")
        val _columnIndexOfEndMessageId: Int = getColumnIndexOrThrow(_stmt, "end_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<BookChapterEntity> = mutableListOf()
        // step() advances one row at a time and returns false past the last row, so no match
        // leaves an empty list.
        while (_stmt.step()) {
          val _item: BookChapterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpChapterIndex: Int
          // Read as a 64-bit integer and narrowed with toInt, which keeps only the low 32 bits.
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGoal: String
          _tmpGoal = _stmt.getText(_columnIndexOfGoal)
          // isNull is checked first, so a NULL column becomes Kotlin null instead of being read as
          // text.
          val _tmpStartMessageId: String?
          if (_stmt.isNull(_columnIndexOfStartMessageId)) {
            _tmpStartMessageId = null
          } else {
            _tmpStartMessageId = _stmt.getText(_columnIndexOfStartMessageId)
          }
          val _tmpEndMessageId: String?
          if (_stmt.isNull(_columnIndexOfEndMessageId)) {
            _tmpEndMessageId = null
          } else {
            _tmpEndMessageId = _stmt.getText(_columnIndexOfEndMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional, so their order must match BookChapterEntity's
          // constructor.
          _item = BookChapterEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpChapterIndex,_tmpTitle,_tmpSummary,_tmpGoal,_tmpStartMessageId,_tmpEndMessageId,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list is the lambda's value, which createFlow emits to collectors.
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Has the same shape as listAllFlow but covers one conversation. It still re-emits on any
   * book_chapter write, including writes to other conversations.
   */
  public override fun listByConversationIdFlow(conversationId: String): Flow<List<BookChapterEntity>> {
    // Sorted by chapter_index within the conversation; for example, indexes 2, 0, 1 come back as
    // 0, 1, 2.
    val _sql: String = "SELECT * FROM book_chapter WHERE conversation_id = ? ORDER BY chapter_index ASC"
    return createFlow(__db, false, arrayOf("book_chapter")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder is bound at position 1, before any columns are resolved or rows
        // stepped.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGoal: Int = getColumnIndexOrThrow(_stmt, "goal")
        val _columnIndexOfStartMessageId: Int = getColumnIndexOrThrow(_stmt, "start_message_id")
        val _columnIndexOfEndMessageId: Int = getColumnIndexOrThrow(_stmt, "end_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<BookChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookChapterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGoal: String
          _tmpGoal = _stmt.getText(_columnIndexOfGoal)
          val _tmpStartMessageId: String?
          if (_stmt.isNull(_columnIndexOfStartMessageId)) {
            _tmpStartMessageId = null
          } else {
            _tmpStartMessageId = _stmt.getText(_columnIndexOfStartMessageId)
          }
          val _tmpEndMessageId: String?
          if (_stmt.isNull(_columnIndexOfEndMessageId)) {
            _tmpEndMessageId = null
          } else {
            _tmpEndMessageId = _stmt.getText(_columnIndexOfEndMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = BookChapterEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpChapterIndex,_tmpTitle,_tmpSummary,_tmpGoal,_tmpStartMessageId,_tmpEndMessageId,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the same query as listByConversationIdFlow; it returns the current rows and
   * does not follow later changes.
   */
  public override suspend fun listByConversationId(conversationId: String): List<BookChapterEntity> {
    val _sql: String = "SELECT * FROM book_chapter WHERE conversation_id = ? ORDER BY chapter_index ASC"
    // Read-only and outside a transaction, the reverse of the flags the writes use.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGoal: Int = getColumnIndexOrThrow(_stmt, "goal")
        val _columnIndexOfStartMessageId: Int = getColumnIndexOrThrow(_stmt, "start_message_id")
        val _columnIndexOfEndMessageId: Int = getColumnIndexOrThrow(_stmt, "end_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<BookChapterEntity> = mutableListOf()
        // An unknown conversation id gives an empty list, not null.
        while (_stmt.step()) {
          val _item: BookChapterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGoal: String
          _tmpGoal = _stmt.getText(_columnIndexOfGoal)
          val _tmpStartMessageId: String?
          if (_stmt.isNull(_columnIndexOfStartMessageId)) {
            _tmpStartMessageId = null
          } else {
            _tmpStartMessageId = _stmt.getText(_columnIndexOfStartMessageId)
          }
          val _tmpEndMessageId: String?
          if (_stmt.isNull(_columnIndexOfEndMessageId)) {
            _tmpEndMessageId = null
          } else {
            _tmpEndMessageId = _stmt.getText(_columnIndexOfEndMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = BookChapterEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpChapterIndex,_tmpTitle,_tmpSummary,_tmpGoal,_tmpStartMessageId,_tmpEndMessageId,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the conversation's chapter whose status is "active", or null when none is active.
   */
  public override suspend fun getActive(conversationId: String): BookChapterEntity? {
    // LIMIT 1 has no ORDER BY, so when several rows are active, SQLite decides which one comes
    // back.
    val _sql: String = "SELECT * FROM book_chapter WHERE conversation_id = ? AND status = 'active' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGoal: Int = getColumnIndexOrThrow(_stmt, "goal")
        val _columnIndexOfStartMessageId: Int = getColumnIndexOrThrow(_stmt, "start_message_id")
        val _columnIndexOfEndMessageId: Int = getColumnIndexOrThrow(_stmt, "end_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // A single step decides the result: a row builds the entity, and no row gives null.
        val _result: BookChapterEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGoal: String
          _tmpGoal = _stmt.getText(_columnIndexOfGoal)
          val _tmpStartMessageId: String?
          if (_stmt.isNull(_columnIndexOfStartMessageId)) {
            _tmpStartMessageId = null
          } else {
            _tmpStartMessageId = _stmt.getText(_columnIndexOfStartMessageId)
          }
          val _tmpEndMessageId: String?
          if (_stmt.isNull(_columnIndexOfEndMessageId)) {
            _tmpEndMessageId = null
          } else {
            _tmpEndMessageId = _stmt.getText(_columnIndexOfEndMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = BookChapterEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpChapterIndex,_tmpTitle,_tmpSummary,_tmpGoal,_tmpStartMessageId,_tmpEndMessageId,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpUpdatedAt)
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
   * Looks up one chapter by its id; returns null when no row has that id.
   */
  public override suspend fun getById(id: String): BookChapterEntity? {
    val _sql: String = "SELECT * FROM book_chapter WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfGoal: Int = getColumnIndexOrThrow(_stmt, "goal")
        val _columnIndexOfStartMessageId: Int = getColumnIndexOrThrow(_stmt, "start_message_id")
        val _columnIndexOfEndMessageId: Int = getColumnIndexOrThrow(_stmt, "end_message_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: BookChapterEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpGoal: String
          _tmpGoal = _stmt.getText(_columnIndexOfGoal)
          val _tmpStartMessageId: String?
          if (_stmt.isNull(_columnIndexOfStartMessageId)) {
            _tmpStartMessageId = null
          } else {
            _tmpStartMessageId = _stmt.getText(_columnIndexOfStartMessageId)
          }
          val _tmpEndMessageId: String?
          if (_stmt.isNull(_columnIndexOfEndMessageId)) {
            _tmpEndMessageId = null
          } else {
            _tmpEndMessageId = _stmt.getText(_columnIndexOfEndMessageId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = BookChapterEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpChapterIndex,_tmpTitle,_tmpSummary,_tmpGoal,_tmpStartMessageId,_tmpEndMessageId,_tmpStatus,_tmpCreatedAt,_tmpCompletedAt,_tmpUpdatedAt)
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
   * Marks every active chapter of a conversation completed in one UPDATE and stamps both times.
   * With no active chapter, nothing changes.
   */
  public override suspend fun completeActiveChapters(
    conversationId: String,
    completedAt: Long,
    updatedAt: Long,
  ): Unit {
    // Rows that are already "completed" keep their original completed_at, because the WHERE clause
    // matches only "active".
    val _sql: String =
        "UPDATE book_chapter SET status = 'completed', completed_at = ?, updated_at = ? WHERE conversation_id = ? AND status = 'active'"
    // Runs as a write inside a transaction, like upsert.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind in placeholder order: completed_at, updated_at, then conversation_id. For
        // example, (5, 6, "x") sets completed_at 5 and updated_at 6 on the active rows of "x".
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, completedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        // One step runs the UPDATE; it yields no rows, so its result is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces one chapter's goal and stamps updated_at; an unknown id updates nothing and raises no
   * error.
   */
  public override suspend fun updateGoal(
    id: String,
    goal: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE book_chapter SET goal = ?, updated_at = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders bind as goal, updated_at, then id, matching the order in the SQL text.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, goal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room reads this list to learn which type converters the DAO needs. Empty means every field
   * maps to a plain SQLite type.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
