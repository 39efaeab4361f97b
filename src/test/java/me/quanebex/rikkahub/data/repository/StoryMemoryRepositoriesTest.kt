/*
 * Each test takes one repository from Koin, writes rows with upsert, then checks which rows each
 * query returns and in what order, and how status changes hide rows. Flow queries are checked
 * through afterChange. It starts collecting, makes a write after the first emission, and waits for
 * an emission that meets a condition, so each assertion sees the list after the write without
 * sleeping. tearDown closes the database and stops Koin, so each test gets a new app and database.
 */
package me.quanebex.rikkahub.data.repository

import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.db.AppDatabase
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Each story-memory repository, as Koin builds it, against the real version-32 schema:
 * rows stored and read back, flows re-emitting after a write, status updates and deletes on the
 * right rows only.
 */
@RunWith(RobolectricTestRunner::class)
class StoryMemoryRepositoriesTest {
    /**
     * Resolves any type from the current global Koin container by its reified type.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    @After
    fun tearDown() {
        // The database is resolved from Koin, so it is closed before Koin stops.
        get<AppDatabase>().close()
        stopKoin()
    }

    @Test
    fun sceneStates() = runBlocking {
        val repo = get<SceneStateRepository>()
        // Positional arguments: id, conversation id, branch path.
        repo.upsert(SceneStateEntity("s1", "c1", "[]", updatedAt = 1))
        repo.upsert(SceneStateEntity("s2", "c1", "[1]", updatedAt = 2))
        repo.upsert(SceneStateEntity("s3", "c2", updatedAt = 3))
        // Marking s1 pending removes it from the conversation's list and from getById; s3 belongs
        // to c2 and never appears here.
        val c1 = repo.listByConversationIdFlow("c1").afterChange({ repo.updateStatus(listOf("s1"), "pending") }) { it.size == 1 }
        assertEquals(listOf("s2"), c1.map { it.id })
        assertNull(repo.getById("s1"))
        assertEquals(listOf("s1"), repo.listPendingAllFlow().first().map { it.id })
        // The new state on branch "[1]" replaces s2 on that branch; s1 is still pending, so s4 is
        // the only one listed.
        repo.replaceBranchState(SceneStateEntity("s4", "c1", "[1]", sourceMessageId = "m4", updatedAt = 4))
        assertEquals(listOf("s4"), repo.listByConversationId("c1").map { it.id })
        // m9 matches nothing; m4 rejects s4 and leaves c1's list empty.
        repo.updateStatusBySourceMessageIds(listOf("m4", "m9"), "rejected")
        assertEquals(emptyList<SceneStateEntity>(), repo.listByConversationId("c1"))
        // Deleting by id removes the pending s1, which emptied the pending list.
        repo.deleteByIds(listOf("s1"))
        assertEquals(emptyList<SceneStateEntity>(), repo.listPendingAllFlow().first())
        // Only c1's rows go; c2's s3 stays.
        repo.deleteByConversationId("c1")
        assertEquals(listOf("s3"), repo.listAllFlow().first().map { it.id })
    }

    @Test
    fun relationshipFacts() = runBlocking {
        val repo = get<RelationshipFactRepository>()
        // The subject is always 林, and validFrom and updatedAt share the same time.
        fun fact(id: String, conv: String, target: String, at: Long, source: String? = null) =
            RelationshipFactEntity(id, conv, subjectName = "林", targetName = target, sourceMessageId = source, validFrom = at, updatedAt = at)
        repo.upsertAll(listOf(fact("f1", "c1", "周", 1, "m1"), fact("f2", "c1", "陈", 2), fact("f3", "c2", "周", 3)))
        // Current facts come newest first: f2 at time 2 before f1 at time 1; f3 belongs to c2.
        assertEquals(listOf("f2", "f1"), repo.listCurrentByConversationId("c1").map { it.id })
        // The merge plan makes f1 stale and adds f4 at timestamp 10.
        repo.applyMergePlan(staleIds = listOf("f1"), upserts = listOf(fact("f4", "c1", "周", 4)), timestamp = 10)
        assertEquals(listOf("f4", "f2"), repo.listCurrentByConversationId("c1").map { it.id })
        val f1 = repo.listByConversationId("c1").single { it.id == "f1" }
        // The stale f1 is kept, no longer current, with validTo set to the plan's timestamp.
        assertEquals(false to 10L, f1.isCurrent to f1.validTo)
        // After updateStatus to pending, f2 shows in the pending list with isCurrent false.
        val pending = repo.listPendingAllFlow().afterChange({ repo.updateStatus(listOf("f2"), "pending") }) { it.isNotEmpty() }
        assertEquals(listOf("f2" to false), pending.map { it.id to it.isCurrent })
        // m1 is f1's source message, so f1 is rejected.
        repo.updateStatusBySourceMessageIds(listOf("m1"), "rejected")
        // listByIds returns only f4, because f1 is rejected and f2 is pending.
        assertEquals(listOf("f4"), repo.listByIds(listOf("f1", "f2", "f4")).map { it.id })
        // Current facts across conversations, newest first: f4 at 4, then f3 at 3.
        assertEquals(listOf("f4", "f3"), repo.listCurrentAllFlow().first().map { it.id })
        repo.deleteByConversationId("c1")
        assertEquals(listOf("f3"), repo.listAllFlow().first().map { it.id })
    }

    @Test
    fun storyEvents() = runBlocking {
        val repo = get<StoryEventRepository>()
        fun event(id: String, conv: String, importance: Int, at: Long, start: String, source: String? = null) =
            StoryEventEntity(id, conv, sourceMessageId = source, importance = importance, createdAt = at, storyStartTime = start)
        // Importance, creation time and story start time differ per event; only e3 has a source
        // message, m3.
        repo.upsertAll(listOf(event("e1", "c1", 1, 1, "2"), event("e2", "c1", 5, 2, ""), event("e3", "c1", 3, 3, "1", "m3"), event("e4", "c2", 1, 4, "")))
        // The conversation list comes newest created first: e3, e2, e1.
        assertEquals(listOf("e3", "e2", "e1"), repo.listByConversationId("c1").map { it.id })
        // With threshold 2, e1 (importance 1) is left out, and the rest come highest first: e2
        // (5), then e3 (3).
        assertEquals(listOf("e2", "e3"), repo.listImportantByConversationId("c1", 2).map { it.id })
        val timeline = repo.listByConversationIdStoryTimeFlow("c1")
        // The timeline sorts by story start time, "1" before "2", and e2's blank start time comes
        // last.
        assertEquals(listOf("e3", "e1", "e2"), timeline.first().map { it.id })
        // Giving e2 the start time "0" moves it to the front and sets its location in the same
        // write.
        val moved = timeline.afterChange({ repo.updateStoryTimeAndLocation("e2", "0", "港口") }) { it.first().id == "e2" }
        assertEquals(listOf("e2", "e3", "e1"), moved.map { it.id })
        assertEquals("港口", moved.first().locationLabel)
        repo.updateStatus(listOf("e1"), "pending")
        assertEquals(listOf("e1"), repo.listPendingAllFlow().first().map { it.id })
        // e1 is pending now, so listByIds leaves it out.
        assertEquals(listOf("e2"), repo.listByIds(listOf("e1", "e2")).map { it.id })
        // m3 is e3's source, so e3 is rejected and only e2 is left in c1.
        repo.updateStatusBySourceMessageIds(listOf("m3"), "rejected")
        assertEquals(listOf("e2"), repo.listByConversationId("c1").map { it.id })
        repo.deleteByConversationId("c1")
        assertEquals(listOf("e4"), repo.listAllFlow().first().map { it.id })
    }

    @Test
    fun chapterIntentsAndBookChapters() = runBlocking {
        val intents = get<ChapterIntentRepository>()
        // A second upsertCurrent on the same conversation and branch takes over as current from
        // i1; i3 is on another branch and stays current.
        intents.upsertCurrent(ChapterIntentEntity("i1", "c1", "[]", shortGoal = "相识", updatedAt = 1))
        intents.upsertCurrent(ChapterIntentEntity("i2", "c1", "[]", shortGoal = "离别", updatedAt = 2))
        intents.upsertCurrent(ChapterIntentEntity("i3", "c1", "[1]", updatedAt = 3))
        assertEquals("i2", intents.getCurrent("c1", "[]")?.id)
        // Listed newest first, with i1 no longer current.
        assertEquals(listOf("i3" to true, "i2" to true, "i1" to false), intents.listByConversationId("c1").map { it.id to it.isCurrent })
        // After markNotCurrent, the branch has no current intent.
        intents.markNotCurrent("i2")
        assertNull(intents.getCurrent("c1", "[]"))
        // c2's flow starts empty and re-emits once i4 is written.
        val c2 = intents.listByConversationIdFlow("c2").afterChange({ intents.upsertCurrent(ChapterIntentEntity("i4", "c2", updatedAt = 4)) }) { it.isNotEmpty() }
        assertEquals(listOf("i4"), c2.map { it.id })
        intents.deleteByConversationId("c1")
        assertEquals(listOf("i4"), intents.listAllFlow().first().map { it.id })

        val chapters = get<BookChapterRepository>()
        // b2 is active, b1 is already completed at 5, and b3 keeps the default status.
        chapters.upsert(BookChapterEntity("b2", "c1", chapterIndex = 2, status = BookChapterEntity.STATUS_ACTIVE, createdAt = 2, updatedAt = 2))
        chapters.upsert(BookChapterEntity("b1", "c1", chapterIndex = 1, status = BookChapterEntity.STATUS_COMPLETED, createdAt = 1, completedAt = 5, updatedAt = 5))
        chapters.upsert(BookChapterEntity("b3", "c2", chapterIndex = 1, createdAt = 3, updatedAt = 3))
        assertEquals(listOf("b1", "b2", "b3"), chapters.listAllFlow().first().map { it.id })
        // getActive finds b2, c1's only active chapter.
        assertEquals("b2", chapters.getActive("c1")?.id)
        // completeActiveChapters stamps the completion time 10 on chapters that were active; b1
        // keeps its earlier 5.
        val done = chapters.listByConversationIdFlow("c1").afterChange({ chapters.completeActiveChapters("c1", 10, 11) }) { it.all { c -> c.status == BookChapterEntity.STATUS_COMPLETED } }
        assertEquals(listOf("b1" to 5L, "b2" to 10L), done.map { it.id to it.completedAt })
        assertNull(chapters.getActive("c1"))
        chapters.updateGoal("b3", "回家", 12)
        // b3's status was never set, and it reads back as active, so active is the default.
        assertEquals("回家" to BookChapterEntity.STATUS_ACTIVE, chapters.getById("b3")!!.let { it.goal to it.status })
        // Only c1's chapters; c2's b3 is left out.
        assertEquals(listOf("b1", "b2"), chapters.listByConversationId("c1").map { it.id })
    }

    @Test
    fun preferencesAndInterviews() = runBlocking {
        val prefs = get<UserPreferenceMemoryRepository>()
        // Status defaults to "active" unless given.
        fun pref(id: String, conv: String, strength: Float, status: String = "active") =
            UserPreferenceMemoryEntity(id, conversationId = conv, strength = strength, status = status, createdAt = 1)
        prefs.upsertAll(listOf(pref("p1", "c1", 0.3f), pref("p2", "c1", 0.9f), pref("p3", "c1", 0.5f, "candidate"), pref("p4", "c2", 0.5f)))
        // Active only, strongest first: p2 (0.9), then p1 (0.3); the candidate p3 and c2's p4 are
        // left out.
        assertEquals(listOf("p2", "p1"), prefs.listActiveByConversationId("c1").map { it.id })
        assertEquals(listOf("p3"), prefs.listCandidatesByConversationId("c1").map { it.id })
        prefs.updateStatus("p3", "active")
        // Promoting p3 puts it between the others: 0.9, 0.5, 0.3.
        assertEquals(listOf("p2", "p3", "p1"), prefs.listActiveByConversationId("c1").map { it.id })
        // Deactivating p2 drops it from the active flow, leaving two.
        val active = prefs.listActiveByConversationIdFlow("c1").afterChange({ prefs.deactivate("p2") }) { it.size == 2 }
        assertEquals(listOf("p3", "p1"), active.map { it.id })
        // The order from listByIds is not checked, so the ids are sorted first.
        assertEquals(listOf("p1", "p3"), prefs.listByIds(listOf("p1", "p3")).map { it.id }.sorted())
        // A deactivated preference is missing even from the list of all of the conversation's
        // preferences.
        assertFalse(prefs.listAllByConversationIdFlow("c1").first().any { it.id == "p2" })
        prefs.deleteByConversationId("c1")
        assertEquals(listOf("p4"), prefs.listVisibleAllFlow().first().map { it.id })
        assertEquals(listOf("p4"), prefs.listActiveAllFlow().first().map { it.id })

        val interviews = get<ProfileInterviewSessionRepository>()
        // Sessions come newest first, and the default status reads back as "interviewing".
        interviews.upsert(ProfileInterviewSessionEntity("q1", "c1", createdAt = 1))
        interviews.upsert(ProfileInterviewSessionEntity("q2", "c1", createdAt = 2))
        assertEquals(listOf("q2", "q1"), interviews.listByConversationId("c1").map { it.id })
        // Saving q1 again as answered, updated at 3, moves it to the front.
        val answered = interviews.listByConversationIdFlow("c1").afterChange({
            interviews.upsert(ProfileInterviewSessionEntity("q1", "c1", status = "answered", createdAt = 1, updatedAt = 3))
        }) { it.first().id == "q1" }
        assertEquals(listOf("q1" to "answered", "q2" to "interviewing"), answered.map { it.id to it.status })
        assertEquals("answered", interviews.getById("q1")?.status)
        assertNull(interviews.getById("q9"))
    }

    @Test
    fun conversationsKeepTheirRowOnResave() = runBlocking {
        val repo = get<ConversationRepository>()
        val database = get<AppDatabase>()
        // Fixed millisecond instants keep the saved and loaded conversations exactly equal.
        val conversation = Conversation(
            title = "雨夜",
            messageNodes = listOf(MessageNode(messages = listOf(UIMessage.user("你好")))),
            characterCards = listOf(CharacterCard(name = "林")),
            storyEpoch = "民国",
            createAt = Instant.ofEpochMilli(1),
            updateAt = Instant.ofEpochMilli(2),
        )
        repo.upsertConversation(conversation)
        assertEquals(conversation, repo.getConversationById(conversation.id))
        val sql = database.openHelper.writableDatabase
        // Raw SQL sets a column the model does not carry and adds a child message_node row that
        // the resave must not remove.
        sql.execSQL("UPDATE ConversationEntity SET is_pinned = 1")
        sql.execSQL("INSERT INTO message_node VALUES ('n1', ?, 0, '[]', 0)", arrayOf(conversation.id.toString()))
        // Saves the same conversation with a new title and waits until the DAO flow shows it.
        val all = database.conversationDao().getAll().afterChange({ repo.upsertConversation(conversation.copy(title = "晴天")) }) { it.single().title == "晴天" }
        // Still one row, so the resave did not insert a duplicate.
        assertEquals(1, all.size)
        // An update in place: the columns the entity does not carry and the child rows survive.
        sql.query("SELECT is_pinned, (SELECT count(*) FROM message_node) FROM ConversationEntity").use {
            it.moveToFirst()
            assertEquals(1 to 1, it.getInt(0) to it.getInt(1))
        }
    }

    /** Collects the flow, makes [change] after its first list, then waits for a list matching [until]. */
    private suspend fun <T> Flow<T>.afterChange(change: suspend () -> Unit, until: (T) -> Boolean): T = withTimeout(10_000) {
        // coroutineScope makes the collector a child job, and the outer timeout turns a missing
        // emission into a failure after 10 seconds instead of a hang.
        coroutineScope {
            // An unlimited channel means the collector never suspends while sending.
            val lists = Channel<T>(Channel.UNLIMITED)
            val job = launch { collect { lists.send(it) } }
            // The first emission is awaited before the write, so the write's effect shows in a
            // later emission.
            lists.receive()
            change()
            var next = lists.receive()
            // Intermediate emissions that do not match yet are skipped.
            while (!until(next)) next = lists.receive()
            // The collector never ends on its own, so coroutineScope would wait forever unless it
            // is cancelled.
            job.cancel()
            next
        }
    }
}
