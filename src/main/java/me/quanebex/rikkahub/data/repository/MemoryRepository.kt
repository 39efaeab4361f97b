package me.quanebex.rikkahub.data.repository

import me.quanebex.rikkahub.data.db.dao.MemoryDAO

/** Holds the MemoryDAO for the parts of the app that use it; nothing here calls it yet. */
class MemoryRepository(private val dao: MemoryDAO)
