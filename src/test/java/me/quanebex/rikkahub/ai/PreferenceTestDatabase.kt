package me.quanebex.rikkahub.ai

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO_Impl

/**
 * Test-only: the user_preference_memory table (as AppDatabase_Impl creates it) under the app's own
 * UserPreferenceMemoryDAO_Impl, while AppDatabase_Impl does not build on this branch yet.
 */
class PreferenceTestDatabase : RoomDatabase() {
    val dao: UserPreferenceMemoryDAO by lazy { UserPreferenceMemoryDAO_Impl(this) }

    override fun createOpenDelegate() = object : RoomOpenDelegate(1, "test", "test") {
        override fun createAllTables(connection: SQLiteConnection) {
            connection.execSQL("CREATE TABLE IF NOT EXISTS `user_preference_memory` (`id` TEXT NOT NULL, `scope_type` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `branch_path` TEXT NOT NULL, `preference_type` TEXT NOT NULL, `category` TEXT NOT NULL, `preference` TEXT NOT NULL, `summary` TEXT NOT NULL, `evidence` TEXT NOT NULL, `positive_examples` TEXT NOT NULL, `negative_examples` TEXT NOT NULL, `signals` TEXT NOT NULL, `strength` REAL NOT NULL, `confidence` REAL NOT NULL, `status` TEXT NOT NULL, `applicability` TEXT NOT NULL, `source_message_id` TEXT, `is_active` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        }

        override fun dropAllTables(connection: SQLiteConnection) = Unit
        override fun onCreate(connection: SQLiteConnection) = Unit
        override fun onOpen(connection: SQLiteConnection) = Unit
        override fun onPreMigrate(connection: SQLiteConnection) = Unit
        override fun onPostMigrate(connection: SQLiteConnection) = Unit
        override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)
    }

    override fun createInvalidationTracker() =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "user_preference_memory")

    override fun clearAllTables() = Unit
}
