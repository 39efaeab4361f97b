/*
 * Registers the book-memory resolver and the model's memory lookup tools as singletons over the
 * same repositories; only the tools also read conversations. The story-memory handler in
 * serviceModule injects the resolver from here, so one instance serves both.
 */
package me.quanebex.rikkahub.di

import me.quanebex.rikkahub.data.ai.tools.StoryMemoryTools
import me.quanebex.rikkahub.service.BookStateResolver
import org.koin.dsl.module

/** The story engine's readers of stored book memory: the prompt-context resolver and the model's lookup tools. */
val storyModule = module {
    single {
        BookStateResolver(
            sceneStateRepository = get(),
            relationshipFactRepository = get(),
            storyEventRepository = get(),
            chapterIntentRepository = get(),
            userPreferenceMemoryRepository = get(),
        )
    }
    single {
        StoryMemoryTools(
            conversationRepository = get(),
            relationshipFactRepository = get(),
            sceneStateRepository = get(),
            storyEventRepository = get(),
            chapterIntentRepository = get(),
            userPreferenceMemoryRepository = get(),
        )
    }
}
