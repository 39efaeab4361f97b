/*
 * Brings version 30 databases to 31 by running the 23-to-24 migration on the same database again.
 * It then adds source_message_id and status to three tables, but only where the table exists and
 * does not yet have the column.
 */
package me.quanebex.rikkahub.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val Migration_30_31 = object : Migration(30, 31) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Migration_23_24.migrate(db)
        addColumnIfMissing(db, "relationship_fact", "source_message_id", "TEXT")
        addColumnIfMissing(db, "relationship_fact", "status", "TEXT NOT NULL DEFAULT 'active'")
        addColumnIfMissing(db, "story_event", "source_message_id", "TEXT")
        addColumnIfMissing(db, "story_event", "status", "TEXT NOT NULL DEFAULT 'active'")
        addColumnIfMissing(db, "scene_state", "source_message_id", "TEXT")
        addColumnIfMissing(db, "scene_state", "status", "TEXT NOT NULL DEFAULT 'active'")
    }
}

private fun addColumnIfMissing(
    db: SupportSQLiteDatabase,
    tableName: String,
    columnName: String,
    definition: String,
) {
    // Returns early when the table is absent or already has the column, because ALTER TABLE would
    // otherwise fail with a missing-table or duplicate-column error.
    if (!db.hasTable(tableName) || db.hasColumn(tableName, columnName)) return
    db.execSQL("ALTER TABLE `$tableName` ADD COLUMN `$columnName` $definition")
}

private fun SupportSQLiteDatabase.hasTable(tableName: String): Boolean {
    query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
        arrayOf(tableName)
    ).use { cursor ->
        return cursor.moveToFirst()
    }
}

private fun SupportSQLiteDatabase.hasColumn(tableName: String, columnName: String): Boolean {
    query("PRAGMA table_info(`$tableName`)").use { cursor ->
        val nameIndex = cursor.getColumnIndex("name")
        while (cursor.moveToNext()) {
            if (cursor.getString(nameIndex) == columnName) return true
        }
    }
    return false
}
