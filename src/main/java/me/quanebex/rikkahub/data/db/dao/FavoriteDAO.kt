package me.quanebex.rikkahub.data.db.dao

import androidx.room.Dao

/** Nothing in this part of the app reads or writes these rows yet, so the DAO has no queries. */
@Dao
interface FavoriteDAO
