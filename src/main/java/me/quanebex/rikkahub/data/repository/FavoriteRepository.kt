package me.quanebex.rikkahub.data.repository

import me.quanebex.rikkahub.data.db.dao.FavoriteDAO

/** Holds the FavoriteDAO for the parts of the app that use it; nothing here calls it yet. */
class FavoriteRepository(private val dao: FavoriteDAO)
