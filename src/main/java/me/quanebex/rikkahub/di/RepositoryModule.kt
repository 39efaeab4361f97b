/*
 * Registers with Koin one shared, lazily created instance of each repository and of the file and
 * skill managers, and wires each to dependencies that get() resolves by type from the container.
 * Most repositories wrap a single DAO, while the conversation repository combines several DAOs
 * with the database, the files manager and full-text search. Koin builds each single on first
 * request, so declaration order does not set construction order.
 */
package me.quanebex.rikkahub.di

import me.quanebex.rikkahub.data.db.dao.BookChapterDAO
import me.quanebex.rikkahub.data.db.dao.ChapterIntentDAO
import me.quanebex.rikkahub.data.db.dao.ConversationDAO
import me.quanebex.rikkahub.data.db.dao.FavoriteDAO
import me.quanebex.rikkahub.data.db.dao.GenMediaDAO
import me.quanebex.rikkahub.data.db.dao.ManagedFileDAO
import me.quanebex.rikkahub.data.db.dao.MemoryDAO
import me.quanebex.rikkahub.data.db.dao.MessageNodeDAO
import me.quanebex.rikkahub.data.db.dao.ProfileInterviewSessionDAO
import me.quanebex.rikkahub.data.db.dao.RelationshipFactDAO
import me.quanebex.rikkahub.data.db.dao.SceneStateDAO
import me.quanebex.rikkahub.data.db.dao.StoryEventDAO
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO
import me.quanebex.rikkahub.data.db.fts.MessageFtsManager
import me.quanebex.rikkahub.data.files.FilesManager
import me.quanebex.rikkahub.data.files.SkillManager
import me.quanebex.rikkahub.data.repository.BookChapterRepository
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.FavoriteRepository
import me.quanebex.rikkahub.data.repository.FilesRepository
import me.quanebex.rikkahub.data.repository.GenMediaRepository
import me.quanebex.rikkahub.data.repository.MemoryRepository
import me.quanebex.rikkahub.data.repository.ProfileInterviewSessionRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import org.koin.dsl.module

val repositoryModule = module {
    // FilesManager is declared further down, which works because get() runs only when this
    // repository is first requested. A missing or ambiguous type fails at that moment, not at
    // startup.
    single {
        ConversationRepository(
            conversationDAO = get<ConversationDAO>(),
            messageNodeDAO = get<MessageNodeDAO>(),
            favoriteDAO = get<FavoriteDAO>(),
            database = get(),
            filesManager = get(),
            messageFtsManager = get<MessageFtsManager>(),
        )
    }

    single { MemoryRepository(get<MemoryDAO>()) }
    single { GenMediaRepository(get<GenMediaDAO>()) }
    single { FilesRepository(get<ManagedFileDAO>()) }
    // FavoriteRepository receives the same FavoriteDAO definition as ConversationRepository, so
    // both act on favorites through one container binding.
    single { FavoriteRepository(get<FavoriteDAO>()) }
    single { SceneStateRepository(get<SceneStateDAO>()) }
    single { RelationshipFactRepository(get<RelationshipFactDAO>()) }
    single { StoryEventRepository(get<StoryEventDAO>()) }
    single { ChapterIntentRepository(get<ChapterIntentDAO>()) }
    single { BookChapterRepository(get<BookChapterDAO>()) }
    single { UserPreferenceMemoryRepository(get<UserPreferenceMemoryDAO>()) }
    single { ProfileInterviewSessionRepository(get<ProfileInterviewSessionDAO>()) }

    // The three untyped get() calls take their types from the FilesManager constructor's parameter
    // positions, so reordering or retyping those parameters changes what is looked up.
    single { FilesManager(get(), get(), get()) }
    single {
        SkillManager(
            context = get(),
            settingsStore = get()
        )
    }

}
