package me.quanebex.rikkahub

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.rikkahub.data.db.AppDatabase
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's launcher (README "Start the app"): Robolectric runs [RikkaHubApp], then this prints
 * the opened database and what its story-memory tables hold. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val database = GlobalContext.get().get<AppDatabase>()
        val db = database.openHelper.writableDatabase
        println("${app.javaClass.simpleName} 已启动；数据库 v${db.version}：${db.path}")
        for (table in STORY_TABLES) {
            db.query("SELECT count(*) FROM `$table`").use { it.moveToFirst(); println("  $table: ${it.getInt(0)}") }
        }
        val conversations = database.conversationDao().getAll().first()
        println("  对话: ${conversations.size}" + conversations.joinToString("") { "\n    ${it.id} ${it.title}" })
        database.close()
    }

    private companion object {
        val STORY_TABLES = listOf(
            "scene_state", "relationship_fact", "story_event", "chapter_intent", "book_chapter",
            "user_preference_memory", "profile_interview_session",
        )
    }
}
