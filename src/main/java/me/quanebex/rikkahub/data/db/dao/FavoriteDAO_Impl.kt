/*
 * Room implementation of FavoriteDAO: the constructor keeps the database handle, and the companion
 * lists no type converter classes.
 */
package me.quanebex.rikkahub.data.db.dao

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

/** FavoriteDAO declares no queries yet, so its implementation only holds the database. */
class FavoriteDAO_Impl(
  __db: RoomDatabase,
) : FavoriteDAO {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
