package me.quanebex.rikkahub.`data`.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated

// The auto migrations from version 1 to 23 change schemas that no file of this project describes
// (the schema exports of those versions are not part of it), so they are written without
// statements; a database older than 23 is upgraded by them in version number only.

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_7_8_Impl : Migration(7, 8) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_8_9_Impl : Migration(8, 9) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_9_10_Impl : Migration(9, 10) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_10_11_Impl : Migration(10, 11) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_12_13_Impl : Migration(12, 13) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_16_17_Impl : Migration(16, 17) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_17_18_Impl : Migration(17, 18) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_18_19_Impl : Migration(18, 19) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_20_21_Impl : Migration(20, 21) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_21_22_Impl : Migration(21, 22) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}

@Generated(value = ["androidx.room.RoomProcessor"])
internal class AppDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}
