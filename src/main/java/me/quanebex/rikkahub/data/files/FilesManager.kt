package me.quanebex.rikkahub.data.files

import android.content.Context
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.repository.FilesRepository

/** Owns the app's managed files; nothing in this part of the app asks it for one yet. */
class FilesManager(
    private val context: Context,
    private val filesRepository: FilesRepository,
    private val settingsStore: SettingsStore,
)
