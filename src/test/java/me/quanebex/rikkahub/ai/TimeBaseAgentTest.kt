/*
 * Tests TimeBaseAgent.assessTime against a scripted model. A conversation carries a story time, a
 * location and one user message, and the test checks either the parsed result or null, together
 * with how many requests reached the server. A blank story time skips the model entirely, and a
 * failed or unparsable reply gives null.
 */
package me.quanebex.rikkahub.ai

import kotlinx.coroutines.runBlocking
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.service.TimeBaseAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeBaseAgentTest : AppTest() {
    private fun conversation(storyTime: String) = Conversation(
        currentStoryTime = storyTime,
        currentLocation = "客栈",
        messageNodes = listOf(MessageNode(messages = listOf(UIMessage.user("我们连夜赶往码头。")))),
    )

    @Test
    fun assessTimeReadsNewTimeAndPlace() = runBlocking {
        model.useAsChatModel()
        // The reply uses full-width dash and colon characters and has spaces around the time; the
        // expected result is trimmed and uses ASCII "-" and ":".
        model.reply("""好的：{"elapsed":"2小时","newStoryTime":" 1997－12－25T22：00 ","newLocation":"码头","reasoning":"赶路"}""")

        val result = koin<TimeBaseAgent>().assessTime(conversation("1997-12-25T20:00"), assistant = null)!!

        assertEquals("1997-12-25T22:00", result.newStoryTime)
        assertEquals("码头", result.newLocation)
        // prompt(0) is the first request's prompt, which must carry both the current story time
        // and the user's latest line.
        val prompt = model.prompt(0)
        assertTrue(prompt.contains("当前故事时间：1997-12-25T20:00") && prompt.contains("我们连夜赶往码头"))
    }

    @Test
    fun noStoryTimeAsksNothing() = runBlocking {
        model.useAsChatModel()
        assertNull(koin<TimeBaseAgent>().assessTime(conversation("  "), assistant = null))
        // No request at all, so the blank time is rejected before any model call.
        assertEquals(0, model.server.requestCount)
    }

    @Test
    fun failedOrUnreadableReplyGivesNull() = runBlocking {
        model.useAsChatModel()
        // Two calls and one request each: the first meets the failing stream, and the second gets
        // plain text with no JSON; both give null.
        model.reply(null, "不知道")
        val agent = koin<TimeBaseAgent>()
        assertNull(agent.assessTime(conversation("黄昏"), assistant = null))
        assertNull(agent.assessTime(conversation("黄昏"), assistant = null))
        assertEquals(2, model.server.requestCount)
    }
}
