package me.quanebex.rikkahub.data.repository

import me.quanebex.rikkahub.data.db.dao.ManagedFileDAO

/** Holds the ManagedFileDAO for the parts of the app that use it; nothing here calls it yet. */
class FilesRepository(private val dao: ManagedFileDAO)
