package me.quanebex.rikkahub.data.db.fts

import me.quanebex.rikkahub.data.db.AppDatabase

/** Keeps the message full-text index; nothing in this part of the app searches it yet. */
class MessageFtsManager(private val database: AppDatabase)
