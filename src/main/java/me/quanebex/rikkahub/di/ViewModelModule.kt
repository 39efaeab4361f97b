/*
 * Registers UpdateChecker as one shared instance and the page view models as factories, so every
 * request builds a fresh view model.
 */
package me.quanebex.rikkahub.di

import me.quanebex.rikkahub.ui.pages.chat.ChatVM
import me.quanebex.rikkahub.ui.pages.extensions.StoryMemoryWorkbenchVM
import me.quanebex.rikkahub.utils.UpdateChecker
import org.koin.dsl.module

/** The pages' view models; the chat page's takes its conversation id as a parameter. */
val viewModelModule = module {
    single { UpdateChecker(get()) }
    factory {
        StoryMemoryWorkbenchVM(
            conversationDAO = get(),
            chatService = get(),
            sceneStateRepository = get(),
            relationshipFactRepository = get(),
            storyEventRepository = get(),
            chapterIntentRepository = get(),
            bookChapterRepository = get(),
            userPreferenceMemoryRepository = get(),
        )
    }
    // The conversation id must be passed with parametersOf wherever ChatVM is requested; without
    // it params.get() finds no value and the lookup throws.
    factory { params ->
        ChatVM(
            id = params.get(),
            chatService = get(),
            userPreferenceMemoryRepository = get(),
            updateChecker = get(),
            chapterIntentRepository = get(),
            storyEventRepository = get(),
            settingsStore = get(),
        )
    }
}
