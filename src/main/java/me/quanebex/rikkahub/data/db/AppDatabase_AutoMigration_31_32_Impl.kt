package me.quanebex.rikkahub.`data`.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated

/**
 * Version 31 to 32: the story clock. Conversations gain their story epoch, current story time and
 * current location, and story events their story start time; every other table already has its
 * version-32 shape from Migration_23_24 and Migration_26_27..30_31.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class AppDatabase_AutoMigration_31_32_Impl : Migration {
  public constructor() : super(31, 32)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `ConversationEntity` ADD COLUMN `story_epoch` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `ConversationEntity` ADD COLUMN `current_story_time` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `ConversationEntity` ADD COLUMN `current_location` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `story_event` ADD COLUMN `story_start_time` TEXT NOT NULL DEFAULT ''")
  }
}
