/*
 * Stores and reads interview-session rows in the profile_interview_session table, using a Room
 * database passed in at construction. Writes go through one insert adapter. It binds the fourteen
 * entity fields to an INSERT OR REPLACE statement, so saving an entity whose key already exists
 * replaces the old row. Reads run a SELECT, look up each column's index by name once, then step
 * through the rows and copy each one into a ProfileInterviewSessionEntity; source_message_id is
 * the only column checked for NULL. Conversation lists come either as a one-shot suspend call or
 * as a Flow that re-queries whenever the table changes, and both put the newest updated_at first.
 * A lookup by id yields one entity or null, and the database and adapter set in init are shared by
 * every call.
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
import me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REMOVAL")
public class ProfileInterviewSessionDAO_Impl(
  __db: RoomDatabase,
) : ProfileInterviewSessionDAO {
  /**
   * This is the database every call runs against. performSuspending and createFlow both take it to
   * get a connection, and the Flow also uses it to watch for table invalidation.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert. It holds the INSERT text and the rules for
   * binding an entity's fields to its placeholders.
   */
  private val __insertAdapterOfProfileInterviewSessionEntity:
      EntityInsertAdapter<ProfileInterviewSessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProfileInterviewSessionEntity = object :
        EntityInsertAdapter<ProfileInterviewSessionEntity>() {
      // With INSERT OR REPLACE, SQLite deletes any existing row that clashes on a unique key and
      // then inserts the new one, so upsert does not fail on a duplicate. The column order here
      // fixes which placeholder number each field gets in bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `profile_interview_session` (`id`,`conversation_id`,`branch_path`,`source_type`,`source_message_id`,`reflection`,`questions`,`answer_summary`,`candidate_preferences`,`candidate_chapter_intent`,`risk_notes`,`status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1, in the order of the column list above. If a column moves
      // in the query but its bind call does not, values are written into the wrong columns without
      // any error.
      protected override fun bind(statement: SQLiteStatement, entity: ProfileInterviewSessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.branchPath)
        statement.bindText(4, entity.sourceType)
        // sourceMessageId is the only nullable field, so it alone is split into an explicit NULL
        // bind or a text bind. Every other field is bound directly as text or long.
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceMessageId)
        }
        statement.bindText(6, entity.reflection)
        statement.bindText(7, entity.questions)
        statement.bindText(8, entity.answerSummary)
        statement.bindText(9, entity.candidatePreferences)
        statement.bindText(10, entity.candidateChapterIntent)
        statement.bindText(11, entity.riskNotes)
        statement.bindText(12, entity.status)
        // Both timestamps are bound as integers, so ORDER BY updated_at in the queries below sorts
        // numerically rather than as text.
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly = false, inTransaction = true)
   * and suspends until the insert completes. Because the table changes, active collectors of
   * listByConversationIdFlow are re-run afterwards.
   */
  public override suspend fun upsert(item: ProfileInterviewSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileInterviewSessionEntity.insert(_connection, item)
  }

  /**
   * Uses the same query and row mapping as listByConversationId but returns a cold Flow. Each
   * collector runs the query, and the query runs again after any write to
   * profile_interview_session, emitting the whole fresh list each time.
   */
  public override fun listByConversationIdFlow(conversationId: String): Flow<List<ProfileInterviewSessionEntity>> {
    val _sql: String =
        "SELECT * FROM profile_interview_session WHERE conversation_id = ? ORDER BY updated_at DESC"
    // Room watches only the tables named in this array. A write to any other table does not
    // trigger a re-query of this Flow.
    return createFlow(__db, false, arrayOf("profile_interview_session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // Indices are resolved by name once per query, not once per row. getColumnIndexOrThrow
        // throws if a column is missing from the result, so a schema without one of these columns
        // fails before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfReflection: Int = getColumnIndexOrThrow(_stmt, "reflection")
        val _columnIndexOfQuestions: Int = getColumnIndexOrThrow(_stmt, "questions")
        val _columnIndexOfAnswerSummary: Int = getColumnIndexOrThrow(_stmt, "answer_summary")
        val _columnIndexOfCandidatePreferences: Int = getColumnIndexOrThrow(_stmt, "candidate_preferences")
        val _columnIndexOfCandidateChapterIntent: Int = getColumnIndexOrThrow(_stmt, "candidate_chapter_intent")
        val _columnIndexOfRiskNotes: Int = getColumnIndexOrThrow(_stmt, "risk_notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The list stays empty when no row matches, so an unknown conversation id yields an empty
        // list, not null. Example: rows with updated_at 100, 300 and 200 come back in the order
        // 300, 200, 100.
        val _result: MutableList<ProfileInterviewSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileInterviewSessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          // A NULL in source_message_id becomes null. Every other column is read without a null
          // check.
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpReflection: String
          _tmpReflection = _stmt.getText(_columnIndexOfReflection)
          val _tmpQuestions: String
          _tmpQuestions = _stmt.getText(_columnIndexOfQuestions)
          val _tmpAnswerSummary: String
          _tmpAnswerSummary = _stmt.getText(_columnIndexOfAnswerSummary)
          val _tmpCandidatePreferences: String
          _tmpCandidatePreferences = _stmt.getText(_columnIndexOfCandidatePreferences)
          val _tmpCandidateChapterIntent: String
          _tmpCandidateChapterIntent = _stmt.getText(_columnIndexOfCandidateChapterIntent)
          val _tmpRiskNotes: String
          _tmpRiskNotes = _stmt.getText(_columnIndexOfRiskNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Constructor arguments are positional, so their order must match the entity's
          // constructor parameters.
          _item =
              ProfileInterviewSessionEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceType,_tmpSourceMessageId,_tmpReflection,_tmpQuestions,_tmpAnswerSummary,_tmpCandidatePreferences,_tmpCandidateChapterIntent,_tmpRiskNotes,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or
        // getColumnIndexOrThrow throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same rows as listByConversationIdFlow, newest updated_at first. It
   * suspends until the full list is built and does not follow later changes.
   */
  public override suspend fun listByConversationId(conversationId: String):
      List<ProfileInterviewSessionEntity> {
    val _sql: String =
        "SELECT * FROM profile_interview_session WHERE conversation_id = ? ORDER BY updated_at DESC"
    // Runs read-only and outside a transaction (isReadOnly = true, inTransaction = false), because
    // it executes a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfReflection: Int = getColumnIndexOrThrow(_stmt, "reflection")
        val _columnIndexOfQuestions: Int = getColumnIndexOrThrow(_stmt, "questions")
        val _columnIndexOfAnswerSummary: Int = getColumnIndexOrThrow(_stmt, "answer_summary")
        val _columnIndexOfCandidatePreferences: Int = getColumnIndexOrThrow(_stmt, "candidate_preferences")
        val _columnIndexOfCandidateChapterIntent: Int = getColumnIndexOrThrow(_stmt, "candidate_chapter_intent")
        val _columnIndexOfRiskNotes: Int = getColumnIndexOrThrow(_stmt, "risk_notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ProfileInterviewSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileInterviewSessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpReflection: String
          _tmpReflection = _stmt.getText(_columnIndexOfReflection)
          val _tmpQuestions: String
          _tmpQuestions = _stmt.getText(_columnIndexOfQuestions)
          val _tmpAnswerSummary: String
          _tmpAnswerSummary = _stmt.getText(_columnIndexOfAnswerSummary)
          val _tmpCandidatePreferences: String
          _tmpCandidatePreferences = _stmt.getText(_columnIndexOfCandidatePreferences)
          val _tmpCandidateChapterIntent: String
          _tmpCandidateChapterIntent = _stmt.getText(_columnIndexOfCandidateChapterIntent)
          val _tmpRiskNotes: String
          _tmpRiskNotes = _stmt.getText(_columnIndexOfRiskNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ProfileInterviewSessionEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceType,_tmpSourceMessageId,_tmpReflection,_tmpQuestions,_tmpAnswerSummary,_tmpCandidatePreferences,_tmpCandidateChapterIntent,_tmpRiskNotes,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one session by its id and returns null when no row matches.
   */
  public override suspend fun getById(id: String): ProfileInterviewSessionEntity? {
    val _sql: String = "SELECT * FROM profile_interview_session WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfBranchPath: Int = getColumnIndexOrThrow(_stmt, "branch_path")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "source_message_id")
        val _columnIndexOfReflection: Int = getColumnIndexOrThrow(_stmt, "reflection")
        val _columnIndexOfQuestions: Int = getColumnIndexOrThrow(_stmt, "questions")
        val _columnIndexOfAnswerSummary: Int = getColumnIndexOrThrow(_stmt, "answer_summary")
        val _columnIndexOfCandidatePreferences: Int = getColumnIndexOrThrow(_stmt, "candidate_preferences")
        val _columnIndexOfCandidateChapterIntent: Int = getColumnIndexOrThrow(_stmt, "candidate_chapter_intent")
        val _columnIndexOfRiskNotes: Int = getColumnIndexOrThrow(_stmt, "risk_notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // Only the first row is stepped to. If more than one row matched, the rest would be
        // ignored.
        val _result: ProfileInterviewSessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpBranchPath: String
          _tmpBranchPath = _stmt.getText(_columnIndexOfBranchPath)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpReflection: String
          _tmpReflection = _stmt.getText(_columnIndexOfReflection)
          val _tmpQuestions: String
          _tmpQuestions = _stmt.getText(_columnIndexOfQuestions)
          val _tmpAnswerSummary: String
          _tmpAnswerSummary = _stmt.getText(_columnIndexOfAnswerSummary)
          val _tmpCandidatePreferences: String
          _tmpCandidatePreferences = _stmt.getText(_columnIndexOfCandidatePreferences)
          val _tmpCandidateChapterIntent: String
          _tmpCandidateChapterIntent = _stmt.getText(_columnIndexOfCandidateChapterIntent)
          val _tmpRiskNotes: String
          _tmpRiskNotes = _stmt.getText(_columnIndexOfRiskNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ProfileInterviewSessionEntity(_tmpId,_tmpConversationId,_tmpBranchPath,_tmpSourceType,_tmpSourceMessageId,_tmpReflection,_tmpQuestions,_tmpAnswerSummary,_tmpCandidatePreferences,_tmpCandidateChapterIntent,_tmpRiskNotes,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, String? or Long, so no
     * type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
