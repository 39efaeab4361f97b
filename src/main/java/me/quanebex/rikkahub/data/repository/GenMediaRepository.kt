package me.quanebex.rikkahub.data.repository

import me.quanebex.rikkahub.data.db.dao.GenMediaDAO

/** Holds the GenMediaDAO for the parts of the app that use it; nothing here calls it yet. */
class GenMediaRepository(private val dao: GenMediaDAO)
