/*
 * Drives ChatService's background jobs end to end through the app's Koin graph, with a
 * MockWebServer answering as an OpenAI-compatible chat endpoint. setUp stores a provider that
 * points at the server before the service is fetched. Each test enqueues model replies in the
 * order the job will ask for them and runs the job. It then reads back the sent requests to check
 * prompt contents, and reads repositories and status flows to check results. Conversation texts
 * are numbered, so a prompt can be tested for exactly which messages it carried.
 */
package me.quanebex.rikkahub.service

import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.StoryChatApp
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.CharacterCardRefreshScope
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.BookChapterRepository
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat service's story-memory, chapter and card jobs, through the app's Koin wiring. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoryChatApp::class)
class ChatServiceTest {
    /**
     * Started in setUp and shut down in tearDown, so each test begins with an empty reply queue
     * and a request count of zero.
     */
    private val server = MockWebServer()
    private lateinit var chatService: ChatService

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @Before
    fun setUp() {
        server.start()
        // This is the only model the settings know, and its id becomes the chat model, so every
        // job's request goes to this server.
        val model = Model(modelId = "test-model")
        // Blocks until the settings are written, so the service fetched below already sees the
        // provider.
        runBlocking {
            koin<SettingsStore>().update {
                it.copy(
                    chatModelId = model.id,
                    providers = listOf(ProviderSetting.OpenAI(baseUrl = server.url("/v1").toString(), models = listOf(model))),
                )
            }
        }
        chatService = koin()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.shutdown()
    }

    /**
     * Builds a minimal chat-completion body with one assistant choice holding content. The header
     * delay holds the answer back, so a test can observe or interrupt a job while its request is
     * pending.
     */
    private fun reply(content: String, delayMs: Long = 0) = MockResponse()
        .setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
        .setBody(
            buildJsonObject {
                putJsonArray("choices") {
                    add(buildJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", content) } })
                }
            }.toString()
        )

    /**
     * Odd-numbered messages are user turns and even ones are assistant turns. Each text carries
     * its number, so a prompt can be checked for which messages it held. The conversation is saved
     * before it is returned.
     */
    private fun conversation(count: Int, cards: List<CharacterCard> = emptyList()) = Conversation(
        title = "旧港",
        characterCards = cards,
        messageNodes = (1..count).map { i ->
            val text = "第${i}条消息：林舟和苏晚在旧港调查账本。"
            MessageNode(messages = listOf(if (i % 2 == 1) UIMessage.user(text) else UIMessage.assistant(text)))
        },
    ).also { runBlocking { chatService.saveConversation(it.id, it) } }

    /**
     * An empty storyTime marks the event as untimed for timeline maintenance.
     */
    private fun event(conversationId: Uuid, id: String, storyTime: String = "", sourceMessageId: String? = null) = StoryEventEntity(
        id = id,
        conversationId = conversationId.toString(),
        sourceMessageId = sourceMessageId,
        title = "事件$id",
        summary = "摘要$id",
        storyStartTime = storyTime,
        createdAt = System.currentTimeMillis(),
    )

    /**
     * Waits up to 20 s for the first status matching predicate; a job that never reaches such a
     * status fails the test with a timeout.
     */
    private fun awaitStatus(id: Uuid, predicate: (StoryMemoryUpdateStatus) -> Boolean) = runBlocking {
        withTimeout(20_000) { chatService.getStoryMemoryUpdateStatusFlow(id).first(predicate) }
    }

    @Test
    fun scanOverTwoChunksStoresTheDraftsAndReportsProgress() {
        // The twenty messages are split into two chunks; the assertions show the first chunk
        // holding messages 1 to 14 and the second holding 15 to 20.
        val conversation = conversation(20)
        val id = conversation.id
        server.enqueue(
            reply(
                """{"sceneState":{"timeLabel":"黄昏","locationLabel":"旧港码头","situationSummary":"两人密谈","presentCharacterNames":["林舟","苏晚"]},
                "relationshipFacts":[{"subjectName":"林舟","targetName":"苏晚","relationType":"盟友","summary":"互相信任","confidence":0.8}],
                "storyEvents":[{"title":"码头密谈","summary":"交换情报","importance":3}],
                "chapterIntent":{"requiredBeats":["找到账本"]}}""",
                delayMs = 300,
            )
        )
        // This reply puts prose in front of its JSON, so the parser has to find the object inside
        // the text. Its relationship fact repeats the same pair and type, and the stored result is
        // one current fact carrying this newer summary.
        server.enqueue(
            reply(
                """好的：{"storyEvents":[{"title":"夜袭仓库","summary":"仓库起火","importance":4}],"chapterIntent":{"openQuestions":["账本在谁手里"]},
                "relationshipFacts":[{"subjectName":"林舟","targetName":"苏晚","relationType":"盟友","summary":"开始互相猜疑"}]}""",
                delayMs = 300,
            )
        )
        // Synchronized because the collector appends from a Default dispatcher thread while the
        // test thread reads the list.
        val seen = Collections.synchronizedList(mutableListOf<StoryMemoryUpdateStatus>())
        val collector = CoroutineScope(Dispatchers.Default)
        // Launched before the scan starts, so the early Scanning states are captured; the 300 ms
        // reply delays keep each state current while the collector runs.
        collector.launch { chatService.getStoryMemoryUpdateStatusFlow(id).collect { seen += it } }

        chatService.scanStoryMemory(id)
        awaitStatus(id) { it is StoryMemoryUpdateStatus.Updated }
        collector.cancel()

        val scanning = seen.filterIsInstance<StoryMemoryUpdateStatus.Scanning>()
        assertTrue(scanning.any { it.completedChunks == 0 && it.totalChunks == 2 && it.totalMessages == 20 })
        assertTrue(scanning.any { it.completedChunks == 1 && it.totalChunks == 2 && it.completedMessages == 14 })
        val firstPrompt = server.takeRequest().body.readUtf8()
        assertTrue(firstPrompt.contains("第14条消息") && !firstPrompt.contains("第15条消息") && firstPrompt.contains("userPreferences"))
        assertTrue(server.takeRequest().body.readUtf8().contains("第20条消息"))

        runBlocking {
            val key = id.toString()
            val scene = koin<SceneStateRepository>().listByConversationId(key).single()
            assertEquals("旧港码头", scene.locationLabel)
            assertTrue(isBranchCompatible(scene.branchPath, currentBranchPath(conversation)))
            val fact = koin<RelationshipFactRepository>().listCurrentByConversationId(key).single()
            assertEquals("盟友" to "开始互相猜疑", fact.relationType to fact.summary)
            val events = koin<StoryEventRepository>().listByConversationId(key)
            assertEquals(setOf("码头密谈", "夜袭仓库"), events.map { it.title }.toSet())
            // The second chunk's event is tied to the chat's last message, which ends the chunk
            // the event came from.
            assertEquals(conversation.currentMessages.last().id.toString(), events.single { it.title == "夜袭仓库" }.sourceMessageId)
            val intent = koin<ChapterIntentRepository>().listByConversationId(key).single { it.isCurrent }
            // Each chunk supplied a different chapter-intent field, and the one current intent
            // holds both.
            assertTrue(intent.requiredBeats.contains("找到账本") && intent.openQuestions.contains("账本在谁手里"))
        }
    }

    @Test
    fun canceledScanResumesWithTheRemainingChunkAndANonJsonReplyFailsIt() {
        // The first chunk is answered at once; the second answer is held back for a second, so the
        // cancel lands while it is still pending.
        val id = conversation(20).id
        server.enqueue(reply("{}"))
        server.enqueue(reply("{}", delayMs = 1_000))
        chatService.scanStoryMemory(id)
        server.takeRequest(20, TimeUnit.SECONDS)
        // The second chunk's request has reached the model, whose answer is still delayed.
        server.takeRequest(20, TimeUnit.SECONDS)
        assertEquals(1, (chatService.getStoryMemoryUpdateStatusFlow(id).value as StoryMemoryUpdateStatus.Scanning).completedChunks)
        chatService.cancelStoryMemoryScan(id)
        assertEquals(StoryMemoryUpdateStatus.Canceled, chatService.getStoryMemoryUpdateStatusFlow(id).value)

        // The rescan is answered with prose that has no JSON in it, which fails the job.
        server.enqueue(reply("这不是 JSON"))
        runBlocking { chatService.scanStoryMemory(id).join() }
        assertEquals(StoryMemoryUpdateStatus.Failed, chatService.getStoryMemoryUpdateStatusFlow(id).value)
        // There are three requests in all: two from the first run and one from the resumed run.
        // The resumed run re-sends only the unfinished chunk, so the next request taken is the
        // rescan's and starts at message 15.
        assertEquals(3, server.requestCount)
        val resumed = server.takeRequest().body.readUtf8()
        assertTrue(resumed.contains("第15条消息") && !resumed.contains("第14条消息"))
    }

    @Test
    fun resetWithEventsScopeRemovesOnlyThatConversationsEvents() {
        // A second conversation shows that the reset stays within the first one.
        val id = conversation(4).id
        val otherId = conversation(4).id
        runBlocking {
            koin<StoryEventRepository>().upsertAll(listOf(event(id, "a1"), event(otherId, "b1")))
            koin<RelationshipFactRepository>().upsertAll(
                listOf(RelationshipFactEntity(id = "r1", conversationId = id.toString(), subjectName = "林舟", targetName = "苏晚", validFrom = 1, updatedAt = 1))
            )
        }
        server.enqueue(reply("{}"))
        // With four messages a single chunk is scanned, using the one empty reply, after the
        // events are cleared.
        runBlocking { chatService.resetAndScanStoryMemory(id, setOf(StoryMemoryResetScope.EVENTS)).join() }

        runBlocking {
            assertTrue(koin<StoryEventRepository>().listByConversationId(id.toString()).isEmpty())
            assertEquals(listOf("b1"), koin<StoryEventRepository>().listByConversationId(otherId.toString()).map { it.id })
            // The relationship fact survives because only the EVENTS scope was reset.
            assertEquals(listOf("r1"), koin<RelationshipFactRepository>().listByConversationId(id.toString()).map { it.id })
        }
        assertTrue(chatService.getStoryMemoryUpdateStatusFlow(id).value is StoryMemoryUpdateStatus.Updated)
    }

    @Test
    fun timelineMaintenanceDatesUntimedEventsInMessageOrderAndMovesTheStoryClock() {
        val conversation = conversation(4).copy(storyEpoch = "第一天").also { runBlocking { chatService.saveConversation(it.id, it) } }
        val id = conversation.id
        val messageIds = conversation.currentMessages.map { it.id.toString() }
        runBlocking {
            // e1 points at the fourth message and has the earliest createdAt, e3 points at the
            // first message, and e2 already has a story time.
            koin<StoryEventRepository>().upsertAll(
                listOf(event(id, "e1", sourceMessageId = messageIds[3]).copy(createdAt = 1), event(id, "e2", storyTime = "第一天 清晨"), event(id, "e3", sourceMessageId = messageIds[0]))
            )
        }
        server.enqueue(
            reply(
                """{"chunkStartTime":"第一天 上午","chunkEndTime":"第一天 夜晚","currentLocation":"仓库",
                "events":[{"eventId":"e1","storyStartTime":"第一天 上午","locationLabel":"码头"},{"eventId":"e3","storyStartTime":"第一天 夜晚","locationLabel":"仓库"}]}"""
            )
        )
        runBlocking { chatService.maintainStoryTimeline(id, onlyUntimed = true).join() }

        val prompt = server.takeRequest().body.readUtf8()
        // e3 must come before e1, so untimed events are listed by the position of their source
        // message, not by createdAt. The timed e2 is left out of the prompt.
        assertTrue(prompt.indexOf("id=e3") in 0 until prompt.indexOf("id=e1") && !prompt.contains("id=e2"))
        runBlocking {
            val events = koin<StoryEventRepository>().listByConversationId(id.toString()).associateBy { it.id }
            assertEquals("第一天 上午" to "码头", events.getValue("e1").let { it.storyStartTime to it.locationLabel })
            assertEquals("第一天 夜晚" to "仓库", events.getValue("e3").let { it.storyStartTime to it.locationLabel })
            assertEquals("第一天 清晨", events.getValue("e2").storyStartTime)
        }
        // Waits up to 5 s on the conversation flow until the clock update lands; the update is
        // taken from the reply's chunkEndTime and currentLocation.
        val stored = runBlocking { withTimeout(5_000) { chatService.getConversationFlow(id).first { it.currentLocation.isNotBlank() } } }
        assertEquals("第一天 夜晚" to "仓库", stored.currentStoryTime to stored.currentLocation)
    }

    @Test
    fun chapterGoalThenEndingCompletesTheChapterWithTheModelsSummaryOrTheFallback() {
        val id = conversation(6).id
        val chapters = koin<BookChapterRepository>()
        runBlocking { chatService.setCurrentChapterGoal(id, "找到账本").join() }
        runBlocking {
            assertEquals("找到账本", chapters.getActive(id.toString())!!.goal)
            assertEquals("找到账本", koin<ChapterIntentRepository>().listByConversationId(id.toString()).single { it.isCurrent }.shortGoal)
        }

        server.enqueue(reply("""{"title":"码头风云","summary":"两人找到了账本的线索。"}"""))
        runBlocking { chatService.endCurrentChapter(id).join() }
        // The 500 makes the model call fail for the second ending, yet the job still completes the
        // chapter.
        server.enqueue(MockResponse().setResponseCode(500))
        runBlocking { chatService.endCurrentChapter(id).join() }

        // Each ending completes the active chapter and opens the next one, so two endings leave
        // chapters 1 and 2 completed and chapter 3 active.
        val byIndex = runBlocking { chapters.listByConversationId(id.toString()) }.associateBy { it.chapterIndex }
        assertEquals(BookChapterEntity.STATUS_COMPLETED, byIndex.getValue(1).status)
        assertEquals("码头风云" to "两人找到了账本的线索。", byIndex.getValue(1).let { it.title to it.summary })
        // The model failed for chapter 2: the fallback names it by number and quotes the last messages.
        assertEquals("第2章", byIndex.getValue(2).title)
        assertTrue(byIndex.getValue(2).summary.contains("第6条消息"))
        assertEquals(BookChapterEntity.STATUS_ACTIVE, byIndex.getValue(3).status)
    }

    @Test
    fun scanAllCharactersThenRefreshOneScopeOfOneCard() {
        // An existing card with both outfit and mental content, so the test can check that a
        // scoped refresh leaves the other field alone.
        val linZhou = CharacterCard(name = "林舟", outfitContent = "旧风衣", mentalContent = "警惕")
        val id = conversation(4, cards = listOf(linZhou)).id
        // One name matches the existing card and one is new, which is counted as one updated card
        // and one new card.
        server.enqueue(reply("""{"cards":[{"name":"林舟","mentalContent":"放松"},{"name":"苏晚","fixedContent":"情报商人"}]}"""))
        runBlocking { chatService.scanAllCharacters(id).join() }
        assertEquals(CharacterCardUpdateStatus.Updated(updatedCards = 1, newCards = 1), chatService.getCharacterCardUpdateStatusFlow(id).value)

        // The reply changes both outfit and mental state, but only the OUTFIT scope is requested.
        // The stored mental content therefore keeps the value from the full scan.
        server.enqueue(reply("""{"name":"林舟","outfitContent":"黑色斗篷","mentalContent":"愤怒"}"""))
        runBlocking { chatService.refreshCharacterCard(id, linZhou.id, setOf(CharacterCardRefreshScope.OUTFIT)).join() }
        assertEquals(CharacterCardUpdateStatus.Updated(updatedCards = 1, newCards = 0), chatService.getCharacterCardUpdateStatusFlow(id).value)

        val cards = chatService.getConversationFlow(id).value.characterCards.associateBy { it.name }
        assertEquals("黑色斗篷" to "放松", cards.getValue("林舟").let { it.outfitContent to it.mentalContent })
        assertEquals("情报商人", cards.getValue("苏晚").fixedContent)
    }
}
