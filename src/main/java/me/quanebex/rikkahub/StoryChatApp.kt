/*
 * Starts Koin once, when the process creates the Application, so every definition can be resolved
 * before any screen runs. The inline module exposes the Application as a Context for classes that
 * take one, such as SettingsStore, which needs filesDir.
 */
package me.quanebex.rikkahub

import android.app.Application
import android.content.Context
import me.quanebex.rikkahub.di.aiModule
import me.quanebex.rikkahub.di.dataSourceModule
import me.quanebex.rikkahub.di.repositoryModule
import me.quanebex.rikkahub.di.storyModule
import me.quanebex.rikkahub.di.serviceModule
import me.quanebex.rikkahub.di.viewModelModule
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The app's start: every part is created by Koin from these modules. */
class StoryChatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            modules(
                module { single<Context> { this@StoryChatApp } },
                dataSourceModule,
                repositoryModule,
                aiModule,
                storyModule,
                serviceModule,
                viewModelModule,
            )
        }
    }
}
