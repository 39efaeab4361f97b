/*
 * Tests LocalWritingWorkshop's four-call loop of draft, critique, revision and continuity check
 * against queued model replies. It checks that each prompt carries the previous step's output and
 * that onStage reports the stages in order.
 */
package me.quanebex.rikkahub.ai

import kotlinx.coroutines.runBlocking
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.writing.LocalWritingWorkshop
import me.quanebex.rikkahub.service.writing.StoryStateSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalWritingWorkshopTest : AppTest() {
    /**
     * Only the scene and the planner contract are filled; every other field is blank.
     */
    private val state = StoryStateSnapshot(
        compactScene = "雨夜客栈",
        compactRelationship = "",
        recentEvents = "",
        chapterGoal = "",
        userPreferences = "",
        plannerContract = "必须写出：她说“我会回来”。",
    )

    private suspend fun run(input: String, stages: MutableList<String> = mutableListOf()) =
        koin<LocalWritingWorkshop>().run(
            userInput = input,
            recentMessages = listOf(UIMessage.user("她推开门。")),
            state = state,
            assistant = Assistant(),
            onStage = { stages += it },
        )

    @Test
    fun draftCritiqueRevisionAndContinuityInOrder() = runBlocking {
        model.useAsChatModel()
        // Replies are used in request order: the draft, a failing critique with a revision
        // instruction, the revised text, then a passing continuity check.
        model.reply(
            "雨声敲窗，她站在门口。",
            """{"pass":false,"problems":["缺少台词"],"revisionInstruction":"写出她说我会回来"}""",
            "雨声敲窗，她回头说：“我会回来。”",
            """{"pass":true,"hardErrors":[]}""",
        )
        val stages = mutableListOf<String>()

        val result = run("她要离开", stages)

        assertEquals("雨声敲窗，她回头说：“我会回来。”", result.text)
        // The returned text is the revision, while the critique still records the first draft's
        // failure.
        assertEquals(false, result.critique?.pass)
        assertEquals(true, result.continuityCheck?.pass)
        assertEquals(4, model.server.requestCount)
        assertTrue(model.prompt(0).contains("DraftWriter") && model.prompt(0).contains("用户输入：她要离开"))
        assertTrue(model.prompt(1).contains("初稿：\n雨声敲窗，她站在门口。"))
        assertTrue(model.prompt(2).contains("写出她说我会回来") && model.prompt(2).contains("初稿：雨声敲窗，她站在门口。"))
        assertTrue(model.prompt(3).contains("正文：雨声敲窗，她回头说"))
        assertEquals(
            listOf("写作循环：初稿中", "写作循环：审稿中", "写作循环：修订中", "写作循环：连续性检查中", "写作循环：完成"),
            stages,
        )
    }

    @Test
    fun draftEchoingInputThrows() {
        model.useAsChatModel()
        // The reply is the input wrapped in spaces; run rejects it with IllegalStateException and
        // makes no further request.
        model.reply(" 她要离开 ")
        assertThrows(IllegalStateException::class.java) { runBlocking { run("她要离开") } }
        assertEquals(1, model.server.requestCount)
    }
}
