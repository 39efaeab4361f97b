/*
 * Tests StoryMemoryWorkbenchVM against repositories from the global Koin context under
 * Robolectric. seed stores two books, one fully populated and one bare, plus scene, relationship,
 * event, chapter, intent and preference rows that mix unset and pending statuses. Tests then read
 * the view model's state through loaded, which waits for loading to finish, or poll the
 * repositories with awaitMain after each action, because the view model writes asynchronously and
 * publishes on the main looper. Each test reseeds, and Koin is stopped afterwards so no graph
 * carries over.
 */
package me.quanebex.rikkahub.ui

import android.os.Looper
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.db.dao.StoryEventDAO
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.BookChapterRepository
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.service.ChatService
import me.quanebex.rikkahub.ui.pages.extensions.StoryMemoryWorkbenchState
import me.quanebex.rikkahub.ui.pages.extensions.StoryMemoryWorkbenchVM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [check] holds, as the app's view models publish there. */
internal fun <T> awaitMain(read: () -> T, check: (T) -> Boolean): T {
    // 400 rounds with a 10 ms sleep each allow about four seconds, plus idling time, before giving
    // up.
    repeat(400) {
        // Robolectric holds main-looper tasks until they are idled, so without this the view
        // model's posted updates would never run.
        shadowOf(Looper.getMainLooper()).idle()
        val value = read()
        // The value that passed is returned so callers assert on that same snapshot instead of
        // reading again.
        if (check(value)) return value
        Thread.sleep(10)
    }
    // The value is read once more for the message, so it may differ from the last one checked.
    throw AssertionError("timed out; last value: ${read()}")
}

@RunWith(RobolectricTestRunner::class)
class StoryMemoryWorkbenchVMTest {
    private val koin get() = GlobalContext.get()
    private val bookA = Uuid.random()
    private val bookB = Uuid.random()

    @After
    fun tearDown() = stopKoin()

    /**
     * Rows given no status appear among the live items in the tests below, while s2, r2 and
     * e-pending, marked pending, appear only as pending items.
     */
    private fun seed() = runBlocking {
        val first = UIMessage.user("第一幕")
        val second = UIMessage.user("第二幕")
        koin.get<ConversationRepository>().upsertConversation(
            Conversation(
                id = bookA,
                title = "书A",
                messageNodes = listOf(MessageNode(messages = listOf(first)), MessageNode(messages = listOf(second))),
                characterCards = listOf(CharacterCard(name = "林黛玉")),
                characterCardsEnabled = false,
                storyEpoch = "红楼元年",
                currentStoryTime = "红楼元年-春",
                currentLocation = "潇湘馆",
            ),
        )
        koin.get<ConversationRepository>().upsertConversation(Conversation(id = bookB, title = "书B"))
        val a = bookA.toString()
        koin.get<SceneStateRepository>().upsert(SceneStateEntity(id = "s1", conversationId = a, locationLabel = "潇湘馆", updatedAt = 1))
        koin.get<SceneStateRepository>().upsert(SceneStateEntity(id = "s2", conversationId = a, status = "pending", updatedAt = 5))
        koin.get<RelationshipFactRepository>().upsertAll(
            listOf(
                RelationshipFactEntity(id = "r1", conversationId = a, subjectName = "甲", targetName = "乙", validFrom = 1, updatedAt = 1),
                RelationshipFactEntity(id = "r2", conversationId = a, subjectName = "乙", targetName = "丙", status = "pending", validFrom = 1, updatedAt = 9),
            ),
        )
        koin.get<StoryEventRepository>().upsertAll(
            listOf(
                StoryEventEntity(id = "e-late", conversationId = a, messageNodeId = second.id.toString(), title = "后", createdAt = 1),
                StoryEventEntity(id = "e-early", conversationId = a, messageNodeId = first.id.toString(), title = "前", createdAt = 2),
                StoryEventEntity(id = "e-pending", conversationId = a, status = "pending", title = "待定", createdAt = 3),
            ),
        )
        koin.get<BookChapterRepository>().upsert(BookChapterEntity(id = "c1", conversationId = a, chapterIndex = 1, createdAt = 1, updatedAt = 1))
        koin.get<ChapterIntentRepository>().upsertCurrent(ChapterIntentEntity(id = "i1", conversationId = a, shortGoal = "进府", updatedAt = 1))
        koin.get<UserPreferenceMemoryRepository>().upsertAll(
            listOf(UserPreferenceMemoryEntity(id = "p1", conversationId = a, preference = "细腻", createdAt = 1)),
        )
    }

    /**
     * The default check accepts any finished state; callers add conditions for data that may
     * arrive after loading ends.
     */
    private fun StoryMemoryWorkbenchVM.loaded(check: (StoryMemoryWorkbenchState) -> Boolean = { true }) =
        awaitMain({ state.value }) { !it.isLoading && check(it) }

    @Test
    fun stateListsEveryBookAndItsMemory() {
        seed()
        // Waiting on the counts as well as on isLoading keeps the assertions from seeing a partly
        // filled state.
        val state = koin.get<StoryMemoryWorkbenchVM>().loaded { it.conversations.size == 2 && it.pendingItems.size == 3 }
        assertEquals(setOf("书A", "书B"), state.conversations.map { it.title }.toSet())
        assertEquals(listOf("s1"), state.sceneItems.map { it.id })
        assertEquals(listOf("r1"), state.relationshipItems.map { it.id })
        // Pending events are filtered out so only the order of the two non-pending ones is
        // checked.
        assertEquals(listOf("e-early", "e-late"), state.storyEvents.map { it.id }.filter { it != "e-pending" })
        assertEquals(listOf("c1"), state.chapters.map { it.id })
        assertEquals(listOf("进府"), state.chapterIntents.map { it.shortGoal })
        assertEquals(listOf("细腻"), state.userPreferences.map { it.preference })
        // Pending items come in the order r2, s2, e-pending, matching their timestamps 9, 5 and 3
        // from newest down.
        assertEquals(listOf("r2", "s2", "e-pending"), state.pendingItems.map { it.id })
        assertEquals(listOf("林黛玉"), state.characterCards.map { it.card.name })
        // Card switches are keyed by the conversation id string; book A was saved with cards
        // disabled.
        assertEquals(false, state.characterCardsEnabledByConversation[bookA.toString()])
        // Story time follows whichever book is listed first: book A's stored time, or an empty
        // string for book B, which never had one.
        val storyTimeOf = mapOf(bookA.toString() to "红楼元年-春", bookB.toString() to "")
        assertEquals(storyTimeOf[state.conversations.first().conversationId], state.currentStoryTime)
    }

    @Test
    fun pendingAndPreferenceDecisionsChangeStatus() {
        seed()
        val vm = koin.get<StoryMemoryWorkbenchVM>()
        val pending = vm.loaded { it.pendingItems.size == 3 }.pendingItems
        // The non-event items, r2 and s2, are confirmed and the event is rejected, through method
        // references on the view model.
        pending.filter { it.type != "event" }.forEach(vm::confirmPendingMemory)
        pending.filter { it.type == "event" }.forEach(vm::rejectPendingMemory)
        // An unknown type paired with an existing id: the later assertion still expects exactly s1
        // and s2, so this call leaves the scene rows as they were.
        vm.confirmPendingMemory(pending.first().copy(id = "s1", type = "unknown"))
        vm.deactivatePreference("p1")
        // Confirming r2 brings the relationship items to two, and no pending items remain.
        val state = vm.loaded { it.pendingItems.isEmpty() && it.relationshipItems.size == 2 }
        assertEquals(listOf("s1", "s2"), state.sceneItems.map { it.id }.sorted())
        // The DAO is queried for status "rejected", showing the event was kept with that status
        // rather than deleted.
        val rejected = runBlocking { koin.get<StoryEventDAO>().listByIds(listOf("e-pending"), "rejected") }
        assertEquals(listOf("e-pending"), rejected.map { it.id })
        val preferences = koin.get<UserPreferenceMemoryRepository>()
        // Deactivating clears isActive; activating and rejecting then change status, each one
        // awaited because the writes are asynchronous.
        assertEquals(false, runBlocking { preferences.listByIds(listOf("p1")) }.single().isActive)
        vm.activatePreference("p1")
        awaitMain({ runBlocking { preferences.listByIds(listOf("p1")) }.single().status }) { it == "active" }
        vm.rejectPreference("p1")
        awaitMain({ runBlocking { preferences.listByIds(listOf("p1")) }.single().status }) { it == "rejected" }
    }

    @Test
    fun cardAddedToABookNothingLoadedKeepsItsTitleAndMessages() {
        seed()
        val card = CharacterCard(name = "李白")
        // No chat service flow was opened for book A, so the card goes into the stored
        // conversation, and its title and both messages must survive the write.
        koin.get<StoryMemoryWorkbenchVM>().addCharacterCard(bookA.toString(), card)
        val stored = awaitMain({ runBlocking { koin.get<ConversationRepository>().getConversationById(bookA)!! } }) { card in it.characterCards }
        assertEquals("书A" to 2, stored.title to stored.currentMessages.size)
    }

    @Test
    fun storyTimeAndCardEditsReachTheStoredConversation() {
        seed()
        val vm = koin.get<StoryMemoryWorkbenchVM>()
        val chatService = koin.get<ChatService>()
        val stored = { runBlocking { koin.get<ConversationRepository>().getConversationById(bookB)!! } }
        // A blank epoch and an id that is not a UUID are both ignored, so book B's epoch stays
        // empty.
        vm.setStoryEpoch(bookB.toString(), " ")
        vm.setStoryEpoch("not-a-uuid", "1999")
        assertEquals("", stored().storyEpoch)
        // The full-width dash becomes an ASCII hyphen, and because book B had no story time, the
        // epoch also becomes its current story time.
        vm.setStoryEpoch(bookB.toString(), "1999－01")
        awaitMain(stored) { it.storyEpoch == "1999-01" && it.currentStoryTime == "1999-01" }
        // The full-width slash and colon become ASCII, the location is trimmed to 长安, and the
        // epoch stays as it was.
        vm.updateCurrentStoryTimeAndLocation(bookB.toString(), "2000／01：02", " 长安 ")
        val afterTime = awaitMain(stored) { it.currentLocation == "长安" }
        assertEquals("2000/01:02", afterTime.currentStoryTime)
        assertEquals("1999-01", afterTime.storyEpoch)

        // The card actions read the service's conversation flow, which is set after each save.
        val current = { chatService.getConversationFlow(bookB).value }
        val card = CharacterCard(name = "李白")
        // Each card action is awaited before the next, because each reads the flow that the
        // previous save set.
        vm.toggleCharacterCards(bookB.toString(), false)
        awaitMain(current) { !it.characterCardsEnabled }
        vm.addCharacterCard(bookB.toString(), card)
        awaitMain(current) { it.characterCards == listOf(card) }
        vm.updateCharacterCard(bookB.toString(), card.copy(mentalContent = "豪放"))
        awaitMain(current) { it.characterCards.singleOrNull()?.mentalContent == "豪放" }
        // The edit reaches storage as well as the service flow.
        assertEquals("豪放", stored().characterCards.single().mentalContent)
        vm.deleteCharacterCard(bookB.toString(), card)
        awaitMain(current) { it.characterCards.isEmpty() }
        // Deleting the last card leaves the disabled switch as it was.
        assertEquals(false, stored().characterCardsEnabled)
        assertEquals(emptyList<CharacterCard>(), stored().characterCards)

        // The first listed event is edited; its location is stored trimmed and its story time as
        // given.
        val event = vm.loaded { it.storyEvents.isNotEmpty() }.storyEvents.first()
        vm.updateEventTimeAndLocation(event, "3月", " 大观园 ")
        awaitMain({ runBlocking { koin.get<StoryEventRepository>().listByIds(listOf(event.id)) }.single() }) {
            it.locationLabel == "大观园" && it.storyStartTime == "3月"
        }
    }
}
