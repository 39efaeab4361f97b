/*
 * Declares the DAO accessors of the Room database. Room generates a subclass that opens the
 * database file and returns a DAO bound to it from each getter. Callers reach the tables only
 * through these DAOs; for example, book chapters go through bookChapterDao, whose code is
 * BookChapterDAO_Impl.
 */
package me.quanebex.rikkahub.data.db

import androidx.room.RoomDatabase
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

/** The app's Room database at schema version 32; [AppDatabase_Impl] is its generated body. */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each getter is abstract so the generated class can supply a DAO that shares this database's
     * connections.
     */
    abstract fun conversationDao(): ConversationDAO
    abstract fun memoryDao(): MemoryDAO
    abstract fun genMediaDao(): GenMediaDAO
    abstract fun messageNodeDao(): MessageNodeDAO
    abstract fun managedFileDao(): ManagedFileDAO
    abstract fun favoriteDao(): FavoriteDAO
    abstract fun sceneStateDao(): SceneStateDAO
    abstract fun relationshipFactDao(): RelationshipFactDAO
    abstract fun storyEventDao(): StoryEventDAO
    abstract fun chapterIntentDao(): ChapterIntentDAO
    /**
     * Backs the book_chapter table, which BookChapterDAO_Impl reads and writes.
     */
    abstract fun bookChapterDao(): BookChapterDAO
    abstract fun userPreferenceMemoryDao(): UserPreferenceMemoryDAO
    abstract fun profileInterviewSessionDao(): ProfileInterviewSessionDAO
}
