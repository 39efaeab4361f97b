/*
 * Exercises ChatVM under Robolectric, taking its dependencies from the global Koin context. Each
 * test first stores a one-message conversation under a fresh random id, then resolves the view
 * model for that id, so the conversation already exists when the view model reads it. The view
 * model publishes on the main looper, so every result is polled with awaitMain, which idles that
 * looper between reads. Koin is stopped after each test so no object graph outlives it.
 */
package me.quanebex.rikkahub.ui

import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.ui.UIMessage
import me.quanebex.ai.ui.UIMessagePart
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.ai.ModelServer
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.ProfileInterviewSessionRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.ui.pages.chat.ChatVM
import me.quanebex.rikkahub.utils.UpdateDownload
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatVMTest {
    /**
     * A getter rather than a stored value, so each access reads the Koin context current at that
     * moment, not one captured when the test instance was built.
     */
    private val koin get() = GlobalContext.get()
    /**
     * JUnit makes a new instance per test, so each test gets its own conversation id and its rows
     * never mix with another test's.
     */
    private val id = Uuid.random()
    private val message = UIMessage.user("我喜欢雨夜的长谈")

    @After
    fun tearDown() = stopKoin()

    /**
     * The conversation must be saved before the view model is resolved, since the view model is
     * given only the id and reads the stored conversation.
     */
    private fun chatVM(): ChatVM {
        runBlocking {
            koin.get<ConversationRepository>().upsertConversation(
                Conversation(id = id, title = "书", messageNodes = listOf(MessageNode(messages = listOf(message)))),
            )
        }
        // The id goes through Koin parameters as a string, the same form the repositories below
        // are queried with.
        return koin.get { parametersOf(id.toString()) }
    }

    @Test
    fun markingAMessageStoresACandidatePreference() {
        val vm = chatVM()
        val preferences = koin.get<UserPreferenceMemoryRepository>()
        // Marking before the conversation has loaded would act on an empty one, so the test waits
        // for the message nodes first.
        awaitMain({ vm.conversation.value.messageNodes }) { it.isNotEmpty() }
        // This message holds only a reasoning part and no text, and the single stored row checked
        // below shows it adds no candidate.
        vm.rememberMessageAsBookMemory(UIMessage(role = MessageRole.USER, parts = listOf(UIMessagePart.Reasoning("想"))), "likes")
        vm.rememberMessageAsBookMemory(message, "likes")
        // Storing happens asynchronously, so the repository is polled until a candidate appears.
        val stored = awaitMain({ runBlocking { preferences.listCandidatesByConversationId(id.toString()) } }) { it.isNotEmpty() }
        assertEquals(1, stored.size)
        assertEquals("我喜欢雨夜的长谈", stored.single().preference)
        // Both columns hold JSON arrays: the marked text as the positive example and the message
        // id as the branch path.
        assertEquals("[\"我喜欢雨夜的长谈\"]", stored.single().positiveExamples)
        assertEquals("[\"${message.id}\"]", stored.single().branchPath)
    }

    @Test
    fun chapterGoalMarkStartsAProfileInterviewInstead() {
        val vm = chatVM()
        // A local model server becomes the chat model, and its reply is queued before the mark
        // that will request it.
        val model = ModelServer().apply { useAsChatModel() }
        model.reply("""{"reflection":"想推进","questions":["先去哪？"]}""")
        // The chapter_goal kind opens a profile interview built from the model's reply instead of
        // storing a preference, and the last assertion checks that no candidate was written.
        vm.rememberMessageAsBookMemory(message, "chapter_goal")
        val sessions = koin.get<ProfileInterviewSessionRepository>()
        val session = awaitMain({ runBlocking { sessions.listByConversationId(id.toString()) } }) { it.isNotEmpty() }.single()
        assertEquals(message.id.toString(), session.sourceMessageId)
        // The reflection is stored as plain text, while the questions keep the JSON array form
        // they had in the reply.
        assertEquals("想推进" to "[\"先去哪？\"]", session.reflection to session.questions)
        assertEquals(emptyList<Any>(), runBlocking { koin.get<UserPreferenceMemoryRepository>().listCandidatesByConversationId(id.toString()) })
        model.server.shutdown()
    }

    @Test
    fun flowsFollowIntentTimelineAndSettings() {
        val vm = chatVM()
        val conversationId = id.toString()
        runBlocking {
            koin.get<ChapterIntentRepository>().upsertCurrent(ChapterIntentEntity(id = "i1", conversationId = conversationId, shortGoal = "离家", updatedAt = 1))
            // Five events, the fifth with an empty story time and the latest createdAt.
            koin.get<StoryEventRepository>().upsertAll(
                (1..5).map { n ->
                    StoryEventEntity(id = "e$n", conversationId = conversationId, title = "事$n", storyStartTime = if (n == 5) "" else "第${n}日", createdAt = n.toLong())
                },
            )
        }
        assertEquals("离家", awaitMain({ vm.currentChapterIntent.value }) { it != null }!!.shortGoal)
        // Worked case: event 5 has no story time and is left out, and of events 1 to 4 the three
        // newest by createdAt, 2, 3 and 4, come back in ascending order.
        val timeline = awaitMain({ vm.recentTimelineEvents.value }) { it.size == 3 }
        assertEquals(listOf("第2日", "第3日", "第4日"), timeline.map { it.storyTime })
        assertEquals(false, vm.enableWebSearch.value)
        // Web search follows the settings store, so a change made there reaches the view model's
        // flow without any call on the view model.
        runBlocking { koin.get<SettingsStore>().update { it.copy(enableWebSearch = true) } }
        awaitMain({ vm.enableWebSearch.value }) { it }
        // Once the intent is no longer current, the current-intent flow drops back to null.
        runBlocking { koin.get<ChapterIntentRepository>().markNotCurrent("i1") }
        awaitMain({ vm.currentChapterIntent.value }) { it == null }
    }

    @Test
    fun pendingUpdateDownloadWritesTheFileOrReportsTheError() {
        val vm = chatVM()
        val context = RuntimeEnvironment.getApplication()
        // The server answers in enqueue order: the first download gets the body and the second
        // gets status 500.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("APK-BYTES"))
            server.enqueue(MockResponse().setResponseCode(500))
            val progress = mutableStateOf<Float?>(null)
            val path = mutableStateOf("")
            val error = mutableStateOf("")
            // Progress, path and error are Compose states that the view model writes its outcome
            // into.
            vm.startPendingDownload(context, UpdateDownload("app.apk", server.url("/app.apk").toString()), progress, path, error)
            awaitMain({ path.value }) { it.isNotBlank() }
            assertEquals("APK-BYTES", File(path.value).readText())
            // Progress ends at 1 after a complete download.
            assertEquals(1f, progress.value)
            vm.startPendingDownload(context, UpdateDownload("b.apk", server.url("/b.apk").toString()), progress, path, error)
            // The path still holds the first file, so the failure is awaited through the error
            // text instead.
            awaitMain({ error.value }) { it.isNotBlank() }
            // A failed download sets progress back to null.
            assertNull(progress.value)
        }
    }
}
