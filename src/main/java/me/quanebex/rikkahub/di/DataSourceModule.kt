/*
 * Builds the Room database once and derives every DAO singleton from it through
 * get<AppDatabase>(), so all DAOs share one database instance. The settings store, a single
 * OkHttpClient and the ProviderManager are registered beside them.
 */
package me.quanebex.rikkahub.di

import androidx.room.Room
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.AppDatabase
import me.quanebex.rikkahub.data.db.fts.MessageFtsManager
import me.quanebex.rikkahub.data.db.migrations.Migration_23_24
import me.quanebex.rikkahub.data.db.migrations.Migration_26_27
import me.quanebex.rikkahub.data.db.migrations.Migration_27_28
import me.quanebex.rikkahub.data.db.migrations.Migration_28_29
import me.quanebex.rikkahub.data.db.migrations.Migration_29_30
import me.quanebex.rikkahub.data.db.migrations.Migration_30_31
import okhttp3.OkHttpClient
import org.koin.dsl.module

/** The database and its DAOs, the settings, and the HTTP client the model providers share. */
val dataSourceModule = module {
    single {
        // Room needs migrations chaining each installed schema version to the current one; with no
        // destructive fallback set, a version the listed migrations cannot reach makes opening the
        // database throw. Changing the file name would open a new, empty database.
        Room.databaseBuilder(get(), AppDatabase::class.java, "story_chat")
            .addMigrations(
                Migration_23_24,
                Migration_26_27,
                Migration_27_28,
                Migration_28_29,
                Migration_29_30,
                Migration_30_31,
            )
            .build()
    }
    single { get<AppDatabase>().conversationDao() }
    single { get<AppDatabase>().memoryDao() }
    single { get<AppDatabase>().genMediaDao() }
    single { get<AppDatabase>().messageNodeDao() }
    single { get<AppDatabase>().managedFileDao() }
    single { get<AppDatabase>().favoriteDao() }
    single { get<AppDatabase>().sceneStateDao() }
    single { get<AppDatabase>().relationshipFactDao() }
    single { get<AppDatabase>().storyEventDao() }
    single { get<AppDatabase>().chapterIntentDao() }
    single { get<AppDatabase>().bookChapterDao() }
    single { get<AppDatabase>().userPreferenceMemoryDao() }
    single { get<AppDatabase>().profileInterviewSessionDao() }
    single { MessageFtsManager(get()) }

    single { SettingsStore(get()) }
    // One client means one connection pool and dispatcher for every request made through it.
    single { OkHttpClient() }
    single { ProviderManager(get()) }
}
