/*
 * Implements ConversationDAO against Room's SQLite driver: one upsert adapter writes rows, and two
 * hand-mapped queries read them back. Writes bind the thirteen entity fields to positional
 * placeholders, while reads look columns up by name and then build ConversationEntity
 * positionally. The column lists, binding indexes and constructor argument order must therefore
 * stay in step. getAll returns a Flow that re-queries when the ConversationEntity table changes,
 * so an upsert through this class gives every collector a fresh list. The database handle is the
 * only state, and all three methods share it.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.entity.ConversationEntity

/**
 * Maps ConversationEntity rows. Columns the entity does not carry are left out of the insert and
 * the update, so they keep their table defaults or stored values.
 */
class ConversationDAO_Impl(
  __db: RoomDatabase,
) : ConversationDAO {
  /**
   * Handle every method runs its work through; set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it holds the insert and update adapters
   * below.
   */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity>

  init {
    this.__db = __db
    // Upsert tries the insert and, on a primary-key conflict, updates the row in place. A REPLACE
    // would delete the row first and so cascade-delete its message_node rows.
    this.__upsertAdapterOfConversationEntity = EntityUpsertAdapter<ConversationEntity>(object : EntityInsertAdapter<ConversationEntity>() {
      // Lists thirteen columns; placeholder n takes the value bound at index n in bind below, so
      // adding a column means adding it to this list, to the VALUES count and to bind together.
      protected override fun createQuery(): String = "INSERT INTO `ConversationEntity` (`id`,`assistant_id`,`title`,`nodes`,`create_at`,`update_at`,`character_cards_enabled`,`character_cards`,`story_memory_archive`,`story_context_summaries`,`story_epoch`,`current_story_time`,`current_location`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indexes are 1-based and follow the column list, so title at position 3 is bound with index
      // 3; a mismatch stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.assistantId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.messageNodes)
        statement.bindLong(5, entity.createAt)
        statement.bindLong(6, entity.updateAt)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // turn any nonzero value back into true.
        val _tmp: Int = if (entity.characterCardsEnabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.characterCards)
        statement.bindText(9, entity.storyMemoryArchive)
        statement.bindText(10, entity.storyContextSummaries)
        statement.bindText(11, entity.storyEpoch)
        statement.bindText(12, entity.currentStoryTime)
        statement.bindText(13, entity.currentLocation)
      }
    }, object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      // The SET clause rewrites every column, id included, and the 14th placeholder selects the
      // row; both take entity.id, so the key never changes.
      protected override fun createQuery(): String = "UPDATE `ConversationEntity` SET `id` = ?,`assistant_id` = ?,`title` = ?,`nodes` = ?,`create_at` = ?,`update_at` = ?,`character_cards_enabled` = ?,`character_cards` = ?,`story_memory_archive` = ?,`story_context_summaries` = ?,`story_epoch` = ?,`current_story_time` = ?,`current_location` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.assistantId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.messageNodes)
        statement.bindLong(5, entity.createAt)
        statement.bindLong(6, entity.updateAt)
        val _tmp: Int = if (entity.characterCardsEnabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.characterCards)
        statement.bindText(9, entity.storyMemoryArchive)
        statement.bindText(10, entity.storyContextSummaries)
        statement.bindText(11, entity.storyEpoch)
        statement.bindText(12, entity.currentStoryTime)
        statement.bindText(13, entity.currentLocation)
        // Parameter 14 feeds WHERE `id` = ?, matching the row whose id equals the entity's.
        statement.bindText(14, entity.id)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction, so the insert attempt and any fallback
   * update commit or roll back as one step.
   */
  public override suspend fun upsert(conversation: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, conversation)
  }

  /**
   * createFlow watches the ConversationEntity table: after any write to it, including upsert here,
   * the query runs again and collectors get the new list, most recently updated first.
   */
  public override fun getAll(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM ConversationEntity ORDER BY update_at DESC"
    return createFlow(__db, false, arrayOf("ConversationEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a throw while mapping a row does not leak it.
      try {
        // Columns are found by name once, before the loop, so the table's physical column order
        // does not matter; a missing column throws instead of reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAssistantId: Int = getColumnIndexOrThrow(_stmt, "assistant_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageNodes: Int = getColumnIndexOrThrow(_stmt, "nodes")
        val _columnIndexOfCreateAt: Int = getColumnIndexOrThrow(_stmt, "create_at")
        val _columnIndexOfUpdateAt: Int = getColumnIndexOrThrow(_stmt, "update_at")
        val _columnIndexOfCharacterCardsEnabled: Int = getColumnIndexOrThrow(_stmt, "character_cards_enabled")
        val _columnIndexOfCharacterCards: Int = getColumnIndexOrThrow(_stmt, "character_cards")
        val _columnIndexOfStoryMemoryArchive: Int = getColumnIndexOrThrow(_stmt, "story_memory_archive")
        val _columnIndexOfStoryContextSummaries: Int = getColumnIndexOrThrow(_stmt, "story_context_summaries")
        val _columnIndexOfStoryEpoch: Int = getColumnIndexOrThrow(_stmt, "story_epoch")
        val _columnIndexOfCurrentStoryTime: Int = getColumnIndexOrThrow(_stmt, "current_story_time")
        val _columnIndexOfCurrentLocation: Int = getColumnIndexOrThrow(_stmt, "current_location")
        // Rows are appended in the order step() returns them, which the ORDER BY fixes as newest
        // update_at first.
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // step() advances one row per call and returns false past the last; an empty table gives
        // an empty list, never null.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAssistantId: String
          _tmpAssistantId = _stmt.getText(_columnIndexOfAssistantId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageNodes: String
          _tmpMessageNodes = _stmt.getText(_columnIndexOfMessageNodes)
          val _tmpCreateAt: Long
          _tmpCreateAt = _stmt.getLong(_columnIndexOfCreateAt)
          val _tmpUpdateAt: Long
          _tmpUpdateAt = _stmt.getLong(_columnIndexOfUpdateAt)
          val _tmp: Int
          // Stored 1 becomes true and 0 becomes false; any other nonzero integer also reads as
          // true.
          _tmp = _stmt.getLong(_columnIndexOfCharacterCardsEnabled).toInt()
          val _tmpCharacterCardsEnabled: Boolean
          _tmpCharacterCardsEnabled = _tmp != 0
          val _tmpCharacterCards: String
          _tmpCharacterCards = _stmt.getText(_columnIndexOfCharacterCards)
          val _tmpStoryMemoryArchive: String
          _tmpStoryMemoryArchive = _stmt.getText(_columnIndexOfStoryMemoryArchive)
          val _tmpStoryContextSummaries: String
          _tmpStoryContextSummaries = _stmt.getText(_columnIndexOfStoryContextSummaries)
          val _tmpStoryEpoch: String
          _tmpStoryEpoch = _stmt.getText(_columnIndexOfStoryEpoch)
          val _tmpCurrentStoryTime: String
          _tmpCurrentStoryTime = _stmt.getText(_columnIndexOfCurrentStoryTime)
          val _tmpCurrentLocation: String
          _tmpCurrentLocation = _stmt.getText(_columnIndexOfCurrentLocation)
          // Arguments are positional and must follow ConversationEntity's constructor order;
          // swapping two String columns would compile yet mix up the fields.
          _item = ConversationEntity(_tmpId,_tmpAssistantId,_tmpTitle,_tmpMessageNodes,_tmpCreateAt,_tmpUpdateAt,_tmpCharacterCardsEnabled,_tmpCharacterCards,_tmpStoryMemoryArchive,_tmpStoryContextSummaries,_tmpStoryEpoch,_tmpCurrentStoryTime,_tmpCurrentLocation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction; as id is the primary key, the query returns at most one
   * row.
   */
  public override suspend fun getConversationById(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM ConversationEntity WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        // The single ? in the WHERE clause is parameter 1; binding the id rather than splicing it
        // into the SQL keeps quote characters in an id from altering the query.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAssistantId: Int = getColumnIndexOrThrow(_stmt, "assistant_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessageNodes: Int = getColumnIndexOrThrow(_stmt, "nodes")
        val _columnIndexOfCreateAt: Int = getColumnIndexOrThrow(_stmt, "create_at")
        val _columnIndexOfUpdateAt: Int = getColumnIndexOrThrow(_stmt, "update_at")
        val _columnIndexOfCharacterCardsEnabled: Int = getColumnIndexOrThrow(_stmt, "character_cards_enabled")
        val _columnIndexOfCharacterCards: Int = getColumnIndexOrThrow(_stmt, "character_cards")
        val _columnIndexOfStoryMemoryArchive: Int = getColumnIndexOrThrow(_stmt, "story_memory_archive")
        val _columnIndexOfStoryContextSummaries: Int = getColumnIndexOrThrow(_stmt, "story_context_summaries")
        val _columnIndexOfStoryEpoch: Int = getColumnIndexOrThrow(_stmt, "story_epoch")
        val _columnIndexOfCurrentStoryTime: Int = getColumnIndexOrThrow(_stmt, "current_story_time")
        val _columnIndexOfCurrentLocation: Int = getColumnIndexOrThrow(_stmt, "current_location")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAssistantId: String
          _tmpAssistantId = _stmt.getText(_columnIndexOfAssistantId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessageNodes: String
          _tmpMessageNodes = _stmt.getText(_columnIndexOfMessageNodes)
          val _tmpCreateAt: Long
          _tmpCreateAt = _stmt.getLong(_columnIndexOfCreateAt)
          val _tmpUpdateAt: Long
          _tmpUpdateAt = _stmt.getLong(_columnIndexOfUpdateAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCharacterCardsEnabled).toInt()
          val _tmpCharacterCardsEnabled: Boolean
          _tmpCharacterCardsEnabled = _tmp != 0
          val _tmpCharacterCards: String
          _tmpCharacterCards = _stmt.getText(_columnIndexOfCharacterCards)
          val _tmpStoryMemoryArchive: String
          _tmpStoryMemoryArchive = _stmt.getText(_columnIndexOfStoryMemoryArchive)
          val _tmpStoryContextSummaries: String
          _tmpStoryContextSummaries = _stmt.getText(_columnIndexOfStoryContextSummaries)
          val _tmpStoryEpoch: String
          _tmpStoryEpoch = _stmt.getText(_columnIndexOfStoryEpoch)
          val _tmpCurrentStoryTime: String
          _tmpCurrentStoryTime = _stmt.getText(_columnIndexOfCurrentStoryTime)
          val _tmpCurrentLocation: String
          _tmpCurrentLocation = _stmt.getText(_columnIndexOfCurrentLocation)
          _result = ConversationEntity(_tmpId,_tmpAssistantId,_tmpTitle,_tmpMessageNodes,_tmpCreateAt,_tmpUpdateAt,_tmpCharacterCardsEnabled,_tmpCharacterCards,_tmpStoryMemoryArchive,_tmpStoryContextSummaries,_tmpStoryEpoch,_tmpCurrentStoryTime,_tmpCurrentLocation)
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
     * Returns an empty list: this DAO names no type converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
