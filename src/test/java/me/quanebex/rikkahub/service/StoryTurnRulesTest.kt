/*
 * Tests pure turn rules with no Android or Koin. It covers how free user input becomes a
 * constraint, how model-written action suggestions are cleaned and padded, which statuses lock
 * chat input, and how planner data renders into prompt text. The assertions pin exact strings, so
 * any wording change in those functions shows up here.
 */
package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.model.CarefulPacingGranularity
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.ClarificationQuestion
import me.quanebex.rikkahub.data.model.StoryPacingMode
import me.quanebex.rikkahub.data.model.StoryPlannerInput
import me.quanebex.rikkahub.data.model.StoryPlannerOutput
import me.quanebex.rikkahub.data.model.StoryUserIntentConstraint
import me.quanebex.rikkahub.data.model.StoryUserIntentKind
import me.quanebex.rikkahub.data.model.clarificationPromptBlock
import me.quanebex.rikkahub.data.model.toPromptBlock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** User-intent classification, action suggestions, the input lock and the planner's prompt blocks. */
class StoryTurnRulesTest {
    /**
     * One card with an alias, so a speaker can be recognised by either name.
     */
    private val cards = listOf(CharacterCard(name = "赫敏", aliases = listOf("格兰杰")))

    private fun detect(text: String) = detectStoryUserIntentConstraint(text, cards, emptyList())

    @Test
    fun quotedLineMustBeIncludedKnownSpeakerSpeaksPlainTextIsAction() {
        // Surrounding spaces are trimmed, but the quotation marks stay part of the required line.
        assertEquals(
            StoryUserIntentConstraint(StoryUserIntentKind.MustInclude, mustIncludeLines = listOf("“快走！”"), note = "这段台词不能只概括其含义，必须进入正文。"),
            detect("  “快走！” "),
        )
        val speech = detect("赫敏说“我们得去图书馆”")
        assertEquals(StoryUserIntentKind.CharacterSpeech, speech.kind)
        assertEquals("赫敏", speech.speaker)
        // Only the end of the line is checked, so it may carry a speaker prefix.
        assertTrue(speech.mustIncludeLines.single().endsWith("我们得去图书馆"))
        // Input with no quote yields the default constraint.
        assertEquals(StoryUserIntentConstraint(), detect("我推开门走进去"))
    }

    @Test
    fun speechNeedsAKnownSpeakerAndBareNamedVerbIsNoSpeech() {
        // An unknown speaker's quote is no standalone line either, so it stays an action.
        assertEquals(StoryUserIntentKind.ActionInstruction, detect("路人说“我们得去图书馆”").kind)
        // The speaker is reported as the alias that was used, not the card's name.
        assertEquals("格兰杰", detect("格兰杰问“你是谁”").speaker)
        // A known name with a speech verb but no quote does not count as speech.
        assertEquals(StoryUserIntentKind.ActionInstruction, detect("赫敏说").kind)
        assertEquals(StoryUserIntentConstraint(), detect("   "))
    }

    @Test
    fun suggestionsDropSecondPersonAndDuplicatesThenPadToThree() {
        // The first item holds two lines: its bullet is stripped and its second-person line is
        // dropped. The second item loses its option prefix and then duplicates the first. That
        // leaves one suggestion, padded with two fixed defaults.
        val result = normalizeStoryActionSuggestions(
            listOf("- 推开那扇门看看里面\n你可以先去找赫敏商量", "选项二：推开那扇门看看里面"),
            storyPlannerOutput = null,
        )
        assertEquals(
            listOf("推开那扇门看看里面", "继续推进当前话题，让场面出现一个明确变化", "追问关键细节，确认对方真正隐瞒了什么"),
            result,
        )
        // With a plan, short generic lines count as weak and give way.
        val strong = listOf("好的", "推开那扇门看看里面", "悄悄跟上德拉科的脚步", "把那封信交给邓布利多")
        assertEquals(strong.drop(1), normalizeStoryActionSuggestions(strong, StoryPlannerOutput(writingGoal = "x")))
        // Without a plan no line counts as weak, and the list is cut to three.
        assertEquals(strong.take(3), normalizeStoryActionSuggestions(strong, null))
    }

    @Test
    fun inputLocksForBusyStepsAndBlockingDecisionsOnly() {
        // Every other status stays Idle, so each case tests one status on its own.
        fun locked(
            profile: ProfileClarificationStatus = ProfileClarificationStatus.Idle,
            memory: StoryMemoryUpdateStatus = StoryMemoryUpdateStatus.Idle,
            chapter: ChapterProgressStatus = ChapterProgressStatus.Idle,
            generation: StoryGenerationStatus = StoryGenerationStatus.Idle,
        ) = isChatInputLocked(
            DynamicPromptUpdateStatus.Idle,
            CharacterCardUpdateStatus.Idle,
            CharacterCardReviewStatus.Idle,
            memory,
            generation,
            profile,
            chapter,
        )
        val question = ClarificationQuestion(title = "去哪里？")
        assertFalse(locked())
        // A ready question locks input unless it is marked non-blocking.
        assertTrue(locked(profile = ProfileClarificationStatus.QuestionReady(question)))
        assertFalse(locked(profile = ProfileClarificationStatus.QuestionReady(question, blocking = false)))
        assertFalse(locked(profile = ProfileClarificationStatus.CandidateReady("s", "", emptyList(), emptyList())))
        assertTrue(locked(memory = StoryMemoryUpdateStatus.Scanning(1, 3, 10, 30)))
        assertFalse(locked(memory = StoryMemoryUpdateStatus.Failed))
        // Suggesting a chapter end leaves input open; only confirming the end locks it.
        assertFalse(locked(chapter = ChapterProgressStatus.SuggestingEnd("c", 1, "", "")))
        assertTrue(locked(chapter = ChapterProgressStatus.ConfirmingEnd("c", 1, "", "")))
        assertFalse(locked(generation = StoryGenerationStatus.Completed(StoryPlannerOutput())))
        // A finished generation leaves input open, while one that is still writing locks it.
        assertTrue(locked(generation = StoryGenerationStatus.Writing()))
    }

    @Test
    fun plannerBlocksRenderTheirFields() {
        val block = StoryPlannerOutput(
            sceneShift = true,
            focusCharacters = listOf("赫敏", "罗恩"),
            mustIncludeLines = listOf("“快走！”"),
            storyOutline = listOf("进门", "发现信"),
            endingBeat = "门被锁上",
        ).toPromptBlock()
        // Booleans render as yes or no, with the unset view-shift flag shown as no, and focus
        // characters are joined on one line.
        assertTrue(block.contains("- 是否切场景：是\n- 是否切视角：否\n- 聚焦角色：赫敏、罗恩\n"))
        assertTrue(block.contains("- 必须原样写进正文的内容：\n  - “快走！”\n"))
        // Outline items are numbered, and the ending beat is the last line.
        assertTrue(block.endsWith("- 本轮推进提纲：\n  1. 进门\n  2. 发现信\n- 本轮结尾落点：门被锁上"))
        // An empty writing goal is left out rather than rendered blank.
        assertFalse(block.contains("写作目标"))

        val input = StoryPlannerInput(
            inputConstraint = StoryUserIntentConstraint(StoryUserIntentKind.CharacterSpeech, "赫敏", listOf("赫敏：走"), "要说出来"),
            pacingMode = StoryPacingMode.Careful,
            carefulGranularity = CarefulPacingGranularity.Dialogue,
            customCarefulRule = "一次一句",
        )
        // Each set field adds its own line, and careful pacing adds a closing instruction to stop
        // where the user can steer.
        assertEquals(
            """
            - 当前输入语义：CharacterSpeech
            - 指定说话角色：赫敏
            - 以下内容必须原样写进正文，不能只概括其含义：
              - 赫敏：走
            - 写作必须从当前场景开始，把这些内容自然包含进去；不要默认这些内容已经发生并接着往后写。
            - 额外说明：要说出来
            - 当前推进模式：谨慎推进
            - 控制粒度：控制每个角色发言
            - 自定义谨慎规则：一次一句
            - 本轮不要大跨度推进；把剧情停在适合用户继续引导的位置。
            """.trimIndent(),
            input.clarificationPromptBlock(),
        )
        // An action instruction, no guidance and normal pacing add nothing, speaker included.
        assertEquals("", input.copy(inputConstraint = StoryUserIntentConstraint(speaker = "赫敏"), pacingMode = StoryPacingMode.Normal).clarificationPromptBlock())
    }
}
