/*
 * Exercises buildStoryPromptSections and serializeStoryPromptSections with one mode injection, a
 * one-entry lorebook and one character card, plus resolveStoryEnginePrompt. build fills every
 * argument with a default, so each test changes only what it is checking. The result holds the
 * chosen profile, an ordered list of titled sections, and the active cards and lorebook facts that
 * the sections are built from. resolveStoryEnginePrompt picks between the assistant's prompt, the
 * conversation's prompt and the profile default, according to the story mode.
 */
package me.quanebex.rikkahub.data.ai.transformers

import kotlin.uuid.Uuid
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.Lorebook
import me.quanebex.rikkahub.data.model.LorebookEntry
import me.quanebex.rikkahub.data.model.PromptInjection.ModeInjection
import me.quanebex.rikkahub.data.model.StoryMemoryPromptContext
import me.quanebex.rikkahub.data.model.StoryMode
import me.quanebex.rikkahub.data.model.StoryPlannerOutput
import me.quanebex.rikkahub.data.model.StoryPromptProfiles
import me.quanebex.rikkahub.data.model.resolveStoryEnginePrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StoryPromptBuilderTest {
    private val mode = ModeInjection(name = "悬疑", content = "多留悬念", priority = 1)
    /**
     * The entry's keyword 城堡 appears in the first default message, which is what activates it.
     */
    private val entry = LorebookEntry(name = "霍格沃茨", content = "一所魔法学校", keywords = listOf("城堡"))
    private val lorebook = Lorebook(name = "世界", entries = listOf(entry))
    private val hermione = CharacterCard(name = "赫敏", fixedContent = "格兰芬多学生")
    /**
     * The assistant refers to the mode and lorebook only by id, and those ids match the objects
     * build passes in.
     */
    private val novel = Assistant(
        storyPromptProfileId = StoryPromptProfiles.INTERACTIVE_NOVEL_V1_ID,
        modeInjectionIds = setOf(mode.id),
        lorebookIds = setOf(lorebook.id),
    )
    private val messages = listOf(UIMessage.user("赫敏走进城堡"), UIMessage.assistant("大厅里一片安静"))

    /**
     * The default planner has a writing goal, so a story_plan section appears unless a test
     * overrides it.
     */
    private fun build(
        assistant: Assistant = novel,
        messages: List<UIMessage> = this.messages,
        lorebooks: List<Lorebook> = listOf(lorebook),
        cards: List<CharacterCard> = listOf(hermione),
        context: StoryMemoryPromptContext? = null,
        planner: StoryPlannerOutput? = StoryPlannerOutput(writingGoal = "写出紧张感"),
        conversationModes: Set<Uuid> = emptySet(),
        conversationLorebooks: Set<Uuid> = emptySet(),
        dynamicStates: Map<String, String> = emptyMap(),
    ) = buildStoryPromptSections(
        messages = messages,
        assistant = assistant,
        modeInjections = listOf(mode),
        lorebooks = lorebooks,
        conversationModeInjectionIds = conversationModes,
        conversationLorebookIds = conversationLorebooks,
        dynamicPromptStates = dynamicStates,
        characterCards = cards,
        storyMemoryContext = context,
        storyPlannerOutput = planner,
    )

    @Test
    fun interactiveNovelSectionsComeByPriorityAndLegacyGetsOnlyCardsAndFacts() {
        val result = build()
        // The profile's output protocol and style rules are blank, so those sections are dropped.
        assertEquals(
            listOf("story_engine_rules", "tool_instructions", "story_plan", "mode_overlay", "active_characters", "lorebook_facts"),
            result.sections.map { it.title },
        )
        val text = serializeStoryPromptSections(result.sections)
        // Plain serialization leaves the engine rules out; passing includeEngineRules puts them
        // first.
        assertFalse(text.contains("<story_engine_rules>"))
        // A mode renders as its tag, a line with the mode name, the content, and the closing tag.
        assertTrue(text.contains("<mode_overlay>\n[模式] 悬疑\n多留悬念\n</mode_overlay>"))
        assertTrue(text.contains("[赫敏] 格兰芬多学生"))
        assertTrue(text.contains("- 霍格沃茨: 一所魔法学校"))
        assertTrue(text.contains("- 写作目标：写出紧张感"))
        assertTrue(serializeStoryPromptSections(result.sections, includeEngineRules = true).startsWith("<story_engine_rules>"))

        // An unknown profile id gives legacy mode: no sections at all, though the active cards and
        // lorebook facts are still worked out.
        val legacy = build(assistant = novel.copy(storyPromptProfileId = "gone"))
        assertTrue(legacy.profile.legacyMode)
        assertTrue(legacy.sections.isEmpty())
        assertEquals(listOf("赫敏"), legacy.activeCharacterCards.map { it.name })
        assertEquals(listOf("一所魔法学校"), legacy.activeLorebookFacts.map { it.content })
    }

    @Test
    fun conversationIdsReplaceAssistantIdsWhenAllowed() {
        val open = novel.copy(allowConversationPromptInjection = true)
        // Once conversation injection is allowed, the conversation's id sets replace the
        // assistant's even when they are empty, so neither mode nor lorebook sections appear.
        val none = build(assistant = open)
        assertTrue(none.sections.none { it.title == "mode_overlay" || it.title == "lorebook_facts" })
        val chosen = build(assistant = open, conversationModes = setOf(mode.id), conversationLorebooks = setOf(lorebook.id))
        assertTrue(chosen.sections.any { it.title == "mode_overlay" } && chosen.activeLorebookFacts.isNotEmpty())
        // A planner output with only sceneShift and no writing goal produces no story_plan
        // section.
        assertTrue(build(planner = StoryPlannerOutput(sceneShift = true)).sections.none { it.title == "story_plan" })
    }

    @Test
    fun lorebookEntriesNeedTriggerInScanDepthAndDynamicStateOnlyForDynamicEntries() {
        // Five messages, with the trigger only in the oldest one; the four newer messages push it
        // past the scan depth, so nothing activates.
        val old = listOf(UIMessage.user("城堡外下雨")) + List(4) { UIMessage.user("无关") }
        assertTrue(build(messages = old).activeLorebookFacts.isEmpty())
        // Dynamic state is keyed by the entry id as a string.
        val state = mapOf(entry.id.toString() to "城堡已被封锁")
        // A non-dynamic entry ignores its state and keeps its own content.
        assertEquals("一所魔法学校", build(dynamicStates = state).activeLorebookFacts.single().content)
        val dynamic = lorebook.copy(entries = listOf(entry.copy(dynamic = true)))
        // Once the entry is dynamic, the state text replaces the content.
        assertEquals("城堡已被封锁", build(lorebooks = listOf(dynamic), dynamicStates = state).activeLorebookFacts.single().content)
        // A disabled lorebook contributes no facts even though its trigger is present.
        assertTrue(build(lorebooks = listOf(lorebook.copy(enabled = false))).activeLorebookFacts.isEmpty())
    }

    @Test
    fun characterTriggersAndSceneFactsFollowTheCurrentTurn() {
        // Hermione gets the pronoun 她 as an alias, 德拉科 triggers on 马尔福, and 罗恩's card is disabled.
        val cards = listOf(
            hermione.copy(aliases = listOf("她")),
            CharacterCard(name = "德拉科", keywords = listOf("马尔福")),
            CharacterCard(name = "罗恩", enabled = false),
        )
        // Present names are stored as a JSON array; neither 赫敏（学生） nor 金妮 appears in the output.
        val scene = SceneStateEntity(
            id = "s",
            conversationId = "c",
            locationLabel = "大厅",
            presentCharacterNames = """["赫敏（学生）","金妮"]""",
            situationSummary = "德拉科在一旁冷笑",
            physicalStateSummary = "罗恩浑身湿透",
            updatedAt = 1,
        )
        val result = build(
            messages = listOf(UIMessage.user("她看见罗恩")),
            cards = cards,
            context = StoryMemoryPromptContext(sceneState = scene),
        )
        // "她" is no reliable trigger and 罗恩's card is off, so no card is active; the unnamed
        // scene names and the summary naming the absent 德拉科 are left out, while a disabled
        // card's name does not hide a summary.
        assertTrue(result.activeCharacterCards.isEmpty())
        // Only the location and the physical state survive; the situation is dropped because it
        // names the absent 德拉科.
        assertEquals("地点：大厅\n状态：罗恩浑身湿透", result.sections.single { it.title == "scene_facts" }.content)
    }

    @Test
    fun enginePromptFollowsStoryMode() {
        // In legacy mode the assistant's prompt wins unless conversation prompts are allowed.
        val legacy = Assistant(storyMode = StoryMode.LEGACY, systemPrompt = "助手设定")
        assertEquals("助手设定", resolveStoryEnginePrompt(legacy, "会话设定"))
        assertEquals("会话设定", resolveStoryEnginePrompt(legacy.copy(allowConversationSystemPrompt = true), "会话设定"))
        // An empty assistant prompt with no conversation prompt resolves to an empty string.
        assertEquals("", resolveStoryEnginePrompt(legacy.copy(systemPrompt = ""), null))
        // In custom mode the conversation prompt wins unless it is blank; a blank one falls back
        // to the assistant's prompt.
        val custom = legacy.copy(storyMode = StoryMode.CUSTOM)
        assertEquals("会话设定", resolveStoryEnginePrompt(custom, "会话设定"))
        assertEquals("助手设定", resolveStoryEnginePrompt(custom, " "))
        // The interactive novel profile ignores both prompts and uses its own default.
        assertEquals(StoryPromptProfiles.InteractiveNovelV1.defaultEnginePrompt, resolveStoryEnginePrompt(novel, "会话设定"))
    }
}
