/*
 * Launches the app under Robolectric and optionally points it at a chat model and stores a book
 * from a text file. It runs the requested workbench jobs on that book one at a time, then prints
 * table counts, conversations and the final workbench state. Each job is followed by settle, which
 * drives the main looper so work posted there runs and the status is read only after it goes
 * quiet. Jobs run only when a book was stored.
 */
package me.quanebex.rikkahub

import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.UIMessage
import me.quanebex.ai.ui.UIMessagePart
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.AppDatabase
import me.quanebex.rikkahub.data.model.CharacterCardRefreshScope
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.service.CharacterCardUpdateStatus
import me.quanebex.rikkahub.service.StoryMemoryUpdateStatus
import me.quanebex.rikkahub.ui.pages.extensions.StoryMemoryWorkbenchState
import me.quanebex.rikkahub.ui.pages.extensions.StoryMemoryWorkbenchVM
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's launcher (README "Start the app"): Robolectric runs [StoryChatApp], then this prints
 * the opened database and what its story-memory tables hold. Its name keeps it out of `mvn test`.
 *
 * Optional settings: `-Dstart.model=URL` points the chat model at an OpenAI-compatible server
 * (the stand-in in stubs/); `-Dstart.book=FILE` stores a book, one message a line, alternating
 * user and assistant; `-Dstart.jobs=scan,reset,timeline,goal=…,end,cards,refresh=NAME:SCOPE` runs
 * those workbench actions on it in order, and the workbench state is printed at the end.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * A getter rather than a stored value, so each access asks GlobalContext afresh.
     */
    private val koin get() = GlobalContext.get()

    /**
     * Stopping Koin lets a later Robolectric test in the same process start the app again.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val database = koin.get<AppDatabase>()
        val db = database.openHelper.writableDatabase
        println("${app.javaClass.simpleName} 已启动；数据库 v${db.version}：${db.path}")
        // When start.model is set, chatModelId and the whole provider list are replaced by one
        // OpenAI-compatible provider; start.modelId gives the model id.
        System.getProperty("start.model")?.let { baseUrl ->
            val model = Model(modelId = System.getProperty("start.modelId", "stand-in"))
            koin.get<SettingsStore>().update {
                it.copy(chatModelId = model.id, providers = listOf(ProviderSetting.OpenAI(baseUrl = baseUrl, models = listOf(model))))
            }
            println("  模型：${model.modelId} @ $baseUrl")
        }
        // book holds the stored conversation's id as a string, or null when start.book is absent.
        val book = System.getProperty("start.book")?.let { storeBook(File(it)) }
        val vm = koin.get<StoryMemoryWorkbenchVM>()
        if (book != null) {
            // Jobs are split on commas, trimmed, and empty entries dropped; for example "scan,
            // ,goal=X" runs scan and then goal=X.
            System.getProperty("start.jobs").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { job ->
                when {
                    job == "scan" -> vm.scanCurrentConversation(book)
                    job == "timeline" -> vm.maintainCurrentConversationTimeline(book)
                    job.startsWith("goal=") -> vm.setCurrentChapterGoal(book, job.removePrefix("goal="))
                    job == "end" -> vm.endCurrentChapter(book)
                    job == "reset" -> vm.resetAndScanCurrentConversation(book)
                    job == "cards" -> vm.scanAllCharacters(book)
                    job.startsWith("refresh=") -> {
                        // The destructuring needs two parts: "refresh=Ann" throws, extra parts
                        // after the second are ignored, and an unknown scope makes valueOf throw.
                        val (name, scope) = job.removePrefix("refresh=").split(':')
                        // first throws if no card in the current state has that name, so a cards
                        // job must have found the character before refresh.
                        val card = vm.state.value.characterCards.first { it.card.name == name }.card
                        vm.refreshCharacterCard(book, card.id, setOf(CharacterCardRefreshScope.valueOf(scope)))
                    }
                    else -> println("  未知操作：$job")
                }
                // Settling before printing makes the reported statuses describe the finished job
                // rather than one still running.
                settle(vm, book)
                println("  $job -> 记忆 ${vm.storyMemoryUpdateStatusFlow(book).value::class.simpleName}，角色卡 ${vm.characterCardUpdateStatusFlow(book).value}")
            }
        }
        for (table in STORY_TABLES) {
            // Backticks quote each table name in the SQL; each query returns a single count row.
            db.query("SELECT count(*) FROM `$table`").use { it.moveToFirst(); println("  $table: ${it.getInt(0)}") }
        }
        val conversations = database.conversationDao().getAll().first()
        println("  对话: ${conversations.size}" + conversations.joinToString("") { "\n    ${it.id} ${it.title}" })
        // Settled again, with book still null if none was stored, so the printed state includes
        // the last loads.
        settle(vm, book)
        printState(vm.state.value)
        database.close()
    }

    private suspend fun storeBook(file: File): String {
        // Blank lines are dropped before indexing, so they never break the alternation: the first
        // kept line is user, the second assistant, and so on.
        val messages = file.readLines().map { it.trim() }.filter { it.isNotEmpty() }.mapIndexed { index, line ->
            UIMessage(role = if (index % 2 == 0) MessageRole.USER else MessageRole.ASSISTANT, parts = listOf(UIMessagePart.Text(line)))
        }
        // Each message becomes its own node, and the title is the file name without its extension,
        // for example "book.txt" gives "book".
        val conversation = Conversation(title = file.nameWithoutExtension, messageNodes = messages.map { MessageNode(messages = listOf(it)) })
        koin.get<ConversationRepository>().upsertConversation(conversation)
        println("  书本：${conversation.title}（${messages.size} 条消息）${conversation.id}")
        return conversation.id.toString()
    }

    // Runs the main looper until the workbench is loaded, no job reports itself busy and the
    // state has not changed for a second (at most a minute).
    private fun settle(vm: StoryMemoryWorkbenchVM, book: String?) {
        var last: StoryMemoryWorkbenchState? = null
        var stableSince = System.currentTimeMillis()
        // The one-minute deadline is fixed at the start; stableSince moves forward every time the
        // state changes.
        val deadline = stableSince + 60_000
        while (System.currentTimeMillis() < deadline) {
            // Runs every task currently queued on the main looper, including work the view model
            // has posted there.
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.state.value
            if (state != last) {
                last = state
                stableSince = System.currentTimeMillis()
            }
            val memory = vm.storyMemoryUpdateStatusFlow(book).value
            val busy = memory is StoryMemoryUpdateStatus.Scanning || memory is StoryMemoryUpdateStatus.Updating ||
                vm.characterCardUpdateStatusFlow(book).value is CharacterCardUpdateStatus.Updating
            // Returns once loading is done, no scan or update is running and the state has been
            // unchanged for over a second. Otherwise, when the deadline passes, the loop ends
            // without any error.
            if (!state.isLoading && !busy && System.currentTimeMillis() - stableSince > 1_000) return
            // The 50 ms pause gives background work time between looper runs.
            Thread.sleep(50)
        }
    }

    /**
     * Blank story time and location print as "-", and events without a start time as 未标注.
     */
    private fun printState(state: StoryMemoryWorkbenchState) {
        println("工作台：${state.conversations.size} 本书；故事时间 ${state.currentStoryTime.ifBlank { "-" }} @ ${state.currentLocation.ifBlank { "-" }}")
        state.sceneItems.forEach { println("  场景 ${it.timeLabel} / ${it.locationLabel}：${it.summary}") }
        state.relationshipItems.forEach { println("  关系 ${it.subjectName} -> ${it.targetName}（${it.relationType}）：${it.summary}") }
        state.storyEvents.forEach { println("  事件 ${it.title} [${it.storyStartTime.ifBlank { "未标注" }} @ ${it.locationLabel}]：${it.summary}") }
        state.chapters.forEach { println("  章节 ${it.chapterIndex} ${it.statusLabel} ${it.title}：${it.goal} ${it.summary}") }
        state.chapterIntents.forEach { println("  章节意图 ${it.shortGoal}") }
        state.userPreferences.forEach { println("  偏好 ${it.category}：${it.preference}") }
        state.pendingItems.forEach { println("  待确认 ${it.typeLabel} ${it.title}") }
        state.characterCards.forEach { println("  角色卡 ${it.card.name}（${it.conversationTitle}）：${it.card.outfitContent} ${it.card.mentalContent}") }
    }

    private companion object {
        /**
         * These names must match the database's tables, because each one is counted with a raw
         * query.
         */
        val STORY_TABLES = listOf(
            "scene_state", "relationship_fact", "story_event", "chapter_intent", "book_chapter",
            "user_preference_memory", "profile_interview_session",
        )
    }
}
