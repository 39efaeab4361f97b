/*
 * Registers the chat service and its story-memory and character-card handlers as singletons. The
 * story-memory handler takes BookStateResolver from storyModule and the memory repositories from
 * other modules, so those modules must be loaded with this one, or Koin fails when the handler is
 * first requested.
 */
package me.quanebex.rikkahub.di

import me.quanebex.rikkahub.service.CharacterCardUpdateHandler
import me.quanebex.rikkahub.service.ChatService
import me.quanebex.rikkahub.service.StoryMemoryUpdateHandler
import org.koin.dsl.module

/** The chat service and the handlers it runs its story-memory and character-card work through. */
val serviceModule = module {
    single {
        StoryMemoryUpdateHandler(
            sceneStateRepository = get(),
            relationshipFactRepository = get(),
            storyEventRepository = get(),
            chapterIntentRepository = get(),
            userPreferenceMemoryRepository = get(),
            bookStateResolver = get(),
            providerManager = get(),
            settingsStore = get(),
        )
    }
    single { CharacterCardUpdateHandler(providerManager = get(), settingsStore = get()) }
    single {
        // ChatService gets the same handler instances as any other class that injects them.
        ChatService(
            conversationRepository = get(),
            settingsStore = get(),
            providerManager = get(),
            storyMemoryUpdateHandler = get(),
            characterCardUpdateHandler = get(),
            bookChapterRepository = get(),
            chapterIntentRepository = get(),
            profileInterviewSessionRepository = get(),
        )
    }
}
