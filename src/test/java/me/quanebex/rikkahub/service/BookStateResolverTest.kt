/*
 * Seeds one conversation's story memory across five repositories, then checks which records
 * BookStateResolver keeps and how BookMemoryPromptAssembler renders them. A record's branch path
 * is a JSON array of message ids. onBranch names the first chat message. elsewhere names an id the
 * chat never contains, so records tagged with it belong to another branch. StoryChatApp starts
 * Koin when Robolectric creates the application, and every repository and the resolver come from
 * that graph.
 */
package me.quanebex.rikkahub.service

import kotlinx.coroutines.runBlocking
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.StoryChatApp
import me.quanebex.rikkahub.data.ai.transformers.BookMemoryPromptAssembler
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StoryChatApp::class)
class BookStateResolverTest {
    /**
     * Read on each access, because the global context only exists once the application has started
     * Koin.
     */
    private val koin get() = GlobalContext.get()

    @After
    fun stop() = stopKoin()

    @Test
    fun resolvesTheCurrentBranchMemoryRankedAndCappedAndRendersIt() = runBlocking {
        val messages = listOf(UIMessage.user("赫敏在大厅质问罗恩为何换了衣服"), UIMessage.assistant("罗恩低头不语，晚宴的服装还没换"))
        val conversation = Conversation(messageNodes = messages.map { MessageNode(messages = listOf(it)) })
        koin.get<ConversationRepository>().upsertConversation(conversation)
        val id = conversation.id.toString()
        // Holds the first message's id, so records tagged with it match the current branch; the
        // assertions show that records with no branch path match too.
        val onBranch = """["${messages[0].id}"]"""
        val elsewhere = """["elsewhere"]"""

        koin.get<ChapterIntentRepository>().run {
            // c1 has no branch path and c2 is on the branch, so both match, with c2 the newer of
            // the two; c3 is the newest overall but sits on another branch. The expected pick is
            // c2, with a warning that counts two current intents, so the branch filter applies
            // before the latest updatedAt is chosen.
            upsertCurrent(ChapterIntentEntity("c1", id, shortGoal = "旧目标", updatedAt = 1))
            upsertCurrent(ChapterIntentEntity("c2", id, onBranch, "揭开密信", requiredBeats = """["罗恩坦白"]""", updatedAt = 2))
            upsertCurrent(ChapterIntentEntity("c3", id, elsewhere, "别的分支", updatedAt = 3))
        }
        // s2 is newer (9 against 5) but on another branch, so s1 is expected. s1's third present
        // character never appears in the chat and is dropped. Its situation summary, which names
        // that character, is expected empty, while the physical summary stays.
        koin.get<SceneStateRepository>().run {
            upsert(
                SceneStateEntity(
                    "s1", id, locationLabel = "大厅", presentCharacterNames = """["赫敏","罗恩","金妮"]""",
                    situationSummary = "金妮在门口偷听", physicalStateSummary = "罗恩穿着礼服", updatedAt = 5,
                ),
            )
            upsert(SceneStateEntity("s2", id, elsewhere, locationLabel = "塔楼", updatedAt = 9))
        }
        // Once the parenthesised qualifier on the subject is ignored, r1 and r2 name the same
        // pair, which makes one duplicate group in the warnings; the later r2 is kept. r3's pair
        // never appears in the chat, and it is expected to be left out.
        koin.get<RelationshipFactRepository>().upsertAll(
            listOf(
                RelationshipFactEntity("r1", id, subjectName = "赫敏", targetName = "罗恩", relationType = "朋友", validFrom = 1, updatedAt = 1),
                RelationshipFactEntity("r2", id, subjectName = "赫敏（学生）", targetName = "罗恩", relationType = "争执", validFrom = 2, updatedAt = 2),
                RelationshipFactEntity("r3", id, subjectName = "德拉科", targetName = "高尔", validFrom = 3, updatedAt = 3),
            ),
        )
        // e0 to e11 carry importance 0 to 11, and the expected ids run from e11 down to e2, so
        // events are ranked by importance and capped at ten. far outranks them all but is on
        // another branch, and off involves only a character absent from the chat.
        koin.get<StoryEventRepository>().upsertAll(
            (0..11).map { StoryEventEntity("e$it", id, charactersInvolved = """["赫敏"]""", title = "事件$it", importance = it, createdAt = 1) } +
                StoryEventEntity("far", id, elsewhere, charactersInvolved = """["赫敏"]""", title = "远方", importance = 50, createdAt = 1) +
                StoryEventEntity("off", id, charactersInvolved = """["德拉科"]""", title = "魁地奇", importance = 40, createdAt = 1),
        )
        // p1 to p6 carry strength 0.1 to 0.6, and only p6 down to p2 are expected, a cap of five
        // ranked by strength. long is left out despite full strength, its text being 181
        // characters, and off, in another category, is left out as well.
        koin.get<UserPreferenceMemoryRepository>().upsertAll(
            (1..6).map { UserPreferenceMemoryEntity("p$it", conversationId = id, category = "服装", preference = "礼服要连续$it", strength = it / 10f, createdAt = 1) } +
                UserPreferenceMemoryEntity("long", conversationId = id, category = "服装", preference = "长".repeat(181), strength = 1f, createdAt = 1) +
                UserPreferenceMemoryEntity("off", conversationId = id, category = "战斗", preference = "打斗要快", strength = 1f, createdAt = 1),
        )

        val context = koin.get<BookStateResolver>().resolve(conversation)

        assertEquals("c2", context.chapterIntent?.id)
        assertEquals("""["赫敏","罗恩"]""", context.sceneState?.presentCharacterNames)
        assertEquals("" to "罗恩穿着礼服", context.sceneState?.let { it.situationSummary to it.physicalStateSummary })
        assertEquals(listOf("r2"), context.relationshipFacts.map { it.id })
        assertEquals((11 downTo 2).map { "e$it" }, context.relevantEvents.map { it.id })
        assertEquals(listOf("p6", "p5", "p4", "p3", "p2"), context.userPreferences.map { it.id })
        assertEquals(listOf("检测到 2 条当前章节意图，已采用最新一条", "检测到 1 组重复当前关系，已按角色对收敛"), context.warnings)

        // Only three sections are rendered: the chapter direction, the five preferences and one
        // recent-tendency line. Scene, relationships and events do not appear in this guidance
        // text.
        assertEquals(
            "当前章节方向：\n短期目标：揭开密信\n必经点：罗恩坦白\n\n用户画像（软约束）：\n" +
                (6 downTo 2).joinToString("\n") { "- [服装] 礼服要连续$it" } +
                "\n\n近期用户倾向（临时软约束）：\n- 用户近期强调服装与外观连续性",
            BookMemoryPromptAssembler.buildGuidanceFacts(context),
        )
        // A book with no stored memory renders nothing at all.
        assertNull(BookMemoryPromptAssembler.buildGuidanceFacts(koin.get<BookStateResolver>().resolve(Conversation())))
    }
}
