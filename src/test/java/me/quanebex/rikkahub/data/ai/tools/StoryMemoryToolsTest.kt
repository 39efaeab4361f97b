/*
 * Checks the story-memory tools handed to one conversation. Two books hold the same character,
 * with every record tagged 甲 or 乙, and each tool's text must draw only on the first book. The test
 * runs under Robolectric with StoryChatApp, so repositories and tools come from the app's own Koin
 * container; stopping Koin after each test lets the next app start a new one. Tools are looked up
 * by name and executed with JSON arguments, and each returns exactly one text part.
 */
package me.quanebex.rikkahub.data.ai.tools

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import me.quanebex.ai.ui.UIMessagePart
import me.quanebex.rikkahub.StoryChatApp
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.db.entity.StoryEventEntity
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.ConversationRepository
import me.quanebex.rikkahub.data.repository.RelationshipFactRepository
import me.quanebex.rikkahub.data.repository.SceneStateRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StoryChatApp::class)
class StoryMemoryToolsTest {
    /**
     * A getter, so each access reads whatever container is current.
     */
    private val koin get() = GlobalContext.get()

    @After
    fun stop() = stopKoin()

    /** Stores one book's memory, naming every record after [tag]. */
    private suspend fun storeBook(tag: String, partner: String): String {
        // The card's alias 格兰杰 is the subject name used in the relationship fact below, and
        // lookup_character still lists that fact under 赫敏.
        val conversation = Conversation(characterCards = listOf(CharacterCard(name = "赫敏", aliases = listOf("格兰杰"), outfitContent = "${tag}校袍")))
        koin.get<ConversationRepository>().upsertConversation(conversation)
        val id = conversation.id.toString()
        // Both books share the subject, so only the target, 罗恩 or 德拉科, tells their facts apart.
        koin.get<RelationshipFactRepository>().upsertAll(
            listOf(RelationshipFactEntity("${tag}r", id, subjectName = "格兰杰", targetName = partner, relationType = "朋友", summary = "${tag}同伴", validFrom = 1, updatedAt = 1)),
        )
        // One event involves 赫敏 and the other only 罗恩, which lets the character filter in
        // lookup_events be checked.
        koin.get<StoryEventRepository>().upsertAll(
            listOf(
                StoryEventEntity("${tag}e1", id, charactersInvolved = """["赫敏"]""", title = "${tag}图书馆密谈", summary = "查资料", importance = 3, eventType = "对话", createdAt = 1),
                StoryEventEntity("${tag}e2", id, charactersInvolved = """["罗恩"]""", title = "${tag}魁地奇", summary = "比赛", importance = 5, eventType = "比赛", createdAt = 1),
            ),
        )
        // One scene, one current chapter intent and one preference per book; these feed
        // lookup_scene.
        koin.get<SceneStateRepository>().upsert(SceneStateEntity("${tag}s", id, locationLabel = "${tag}大厅", updatedAt = 1))
        koin.get<ChapterIntentRepository>().upsertCurrent(ChapterIntentEntity("${tag}c", id, shortGoal = "${tag}目标", updatedAt = 1))
        koin.get<UserPreferenceMemoryRepository>().upsertAll(
            listOf(UserPreferenceMemoryEntity("${tag}p", conversationId = id, category = "服装", preference = "${tag}偏好", createdAt = 1)),
        )
        // The id is returned as a string, the form getToolsForConversation takes.
        return id
    }

    @Test
    fun toolsAnswerFromTheirOwnBookOnly() = runBlocking {
        val id = storeBook("甲", "罗恩")
        storeBook("乙", "德拉科")
        // Tools are built for the first book only; the second exists to show that nothing leaks
        // across.
        val tools = koin.get<StoryMemoryTools>().getToolsForConversation(id).associateBy { it.name }
        // Parses the argument text to JSON, requires exactly one Text part in the result, and
        // trims surrounding whitespace.
        suspend fun call(name: String, args: String) =
            (tools.getValue(name).execute(Json.parseToJsonElement(args)).single() as UIMessagePart.Text).text.trim()

        // The character view lists name and alias, outfit, the alias-based relationship and only
        // events naming 赫敏; the 魁地奇 event, which names only 罗恩, is left out, and no event type is
        // shown.
        assertEquals(
            """
            === 赫敏 ===
            角色卡：
            - 名称/触发词：赫敏、格兰杰
            - 衣着：甲校袍

            关系：
            - 格兰杰 → 罗恩 (朋友): 甲同伴

            相关事件：
            - [重要度3] 甲图书馆密谈: 查资料
            """.trimIndent(),
            call("lookup_character", """{"character_name":"赫敏"}"""),
        )
        // 德拉科 is a partner only in the second book, so asking for both names still yields just the
        // first book's fact.
        assertEquals("=== 角色关系 ===\n- 格兰杰 → 罗恩 (朋友): 甲同伴", call("lookup_relationships", """{"character_names":["罗恩","德拉科"]}"""))
        // With a character filter, only events naming 赫敏 match the space-separated query, and this
        // format adds the event type.
        assertEquals("=== 相关事件 ===\n- [重要度3][对话] 甲图书馆密谈: 查资料", call("lookup_events", """{"query":"比赛 图书馆","character_name":"赫敏"}"""))
        // Without the filter both events match, highest importance first: 5, then 3.
        assertEquals(
            "=== 相关事件 ===\n- [重要度5][比赛] 甲魁地奇: 比赛\n- [重要度3][对话] 甲图书馆密谈: 查资料",
            call("lookup_events", """{"query":"比赛 图书馆"}"""),
        )
        // Empty arguments are accepted; the empty time and situation fields print bare labels,
        // present characters print as the stored "[]", then the chapter goal and each preference
        // with its category.
        assertEquals(
            "=== 当前场景 ===\n时间：\n地点：甲大厅\n局势：\n在场角色：[]\n\n章节方向：\n目标：甲目标\n\n用户在意的点：\n- [服装] 甲偏好",
            call("lookup_scene", "{}"),
        )
    }

    @Test
    fun missingRequiredArgumentsGiveTheErrorText() = runBlocking {
        // "none" has no stored records, so only argument checks and empty results can show.
        val tools = koin.get<StoryMemoryTools>().getToolsForConversation("none").associateBy { it.name }
        suspend fun call(name: String, args: String) =
            (tools.getValue(name).execute(Json.parseToJsonElement(args)).single() as UIMessagePart.Text).text
        // A name of only whitespace counts as missing, and the error comes back as tool text
        // rather than as an exception.
        assertEquals("Error: character_name is required", call("lookup_character", """{"character_name":" "}"""))
        // A single name instead of an array is no list of names.
        assertEquals("Error: character_names is required", call("lookup_relationships", """{"character_names":"罗恩"}"""))
        // A valid name with no records gives the header, a "no records" line and a trailing
        // newline; this helper does not trim.
        assertEquals("=== 赫敏 ===\n（无记录）\n", call("lookup_character", """{"character_name":"赫敏"}"""))
    }
}
