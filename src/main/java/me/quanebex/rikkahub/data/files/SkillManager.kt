package me.quanebex.rikkahub.data.files

import android.content.Context
import me.quanebex.rikkahub.data.datastore.SettingsStore

/** Owns the user's skills; nothing in this part of the app asks it for one yet. */
class SkillManager(
    private val context: Context,
    private val settingsStore: SettingsStore,
)
