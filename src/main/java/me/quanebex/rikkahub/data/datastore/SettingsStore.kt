/*
 * Loads settings once, synchronously, at construction and publishes them as a StateFlow. update
 * writes the file first and publishes only after the write succeeds.
 */
package me.quanebex.rikkahub.data.datastore

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import me.quanebex.rikkahub.utils.jsonInstant

/** Keeps [Settings] as one JSON file in the app's files folder. */
class SettingsStore(context: Context) {
    private val file = File(context.filesDir, "settings.json")

    /**
     * A missing or unparsable file falls back to default Settings instead of failing at startup.
     */
    private val _settingsFlow = MutableStateFlow(
        runCatching { jsonInstant.decodeFromString<Settings>(file.readText()) }.getOrDefault(Settings()),
    )
    val settingsFlow: StateFlow<Settings> = _settingsFlow.asStateFlow()

    /**
     * transform receives the current value and must return the whole new Settings. If the write
     * throws, the flow keeps the old value.
     */
    suspend fun update(transform: (Settings) -> Settings) {
        val settings = transform(_settingsFlow.value)
        withContext(Dispatchers.IO) { file.writeText(jsonInstant.encodeToString(settings)) }
        _settingsFlow.value = settings
    }
}
