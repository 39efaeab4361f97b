/*
 * Registers the background agents and the writing pipeline as Koin singletons, one shared instance
 * each, resolved lazily on first request. LocalWritingWorkshop receives the same critic, revision
 * writer and continuity checker registered here, so any state they hold is shared with every other
 * class that injects them.
 */
package me.quanebex.rikkahub.di

import me.quanebex.rikkahub.service.PreferenceAnalysisAgent
import me.quanebex.rikkahub.service.TimeBaseAgent
import me.quanebex.rikkahub.service.writing.FastStoryPipeline
import me.quanebex.rikkahub.service.writing.LightContinuityChecker
import me.quanebex.rikkahub.service.writing.LocalCritic
import me.quanebex.rikkahub.service.writing.LocalWritingWorkshop
import me.quanebex.rikkahub.service.writing.RevisionWriter
import org.koin.dsl.module

/**
 * The background agents and the writing pipeline. Each reaches the model through the shared
 * ProviderManager and reads the current model from SettingsStore (both in dataSourceModule).
 */
val aiModule = module {
    single { TimeBaseAgent(providerManager = get(), settingsStore = get()) }
    // Takes the preference memory repository instead of SettingsStore; that repository must be
    // declared in a loaded module, or resolution fails at first use.
    single { PreferenceAnalysisAgent(providerManager = get(), userPreferenceMemoryRepository = get()) }
    single { FastStoryPipeline(providerManager = get(), settingsStore = get()) }
    single { LocalCritic(providerManager = get(), settingsStore = get()) }
    single { RevisionWriter(providerManager = get(), settingsStore = get()) }
    single { LightContinuityChecker(providerManager = get(), settingsStore = get()) }
    single {
        LocalWritingWorkshop(
            localCritic = get(),
            revisionWriter = get(),
            lightContinuityChecker = get(),
            settingsStore = get(),
            providerManager = get(),
        )
    }
}
