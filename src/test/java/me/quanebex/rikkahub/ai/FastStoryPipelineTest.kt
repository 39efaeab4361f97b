package me.quanebex.rikkahub.ai

import kotlinx.coroutines.runBlocking
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.service.writing.FastStoryPipeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Tests FastStoryPipeline's generate-then-review flow. onGenerate records every generate prompt
 * and returns numbered drafts, so the model server sees only review requests.
 */
class FastStoryPipelineTest : AppTest() {
    private val prompts = mutableListOf<String>()

    private suspend fun generate() = koin<FastStoryPipeline>().generateWithReview(
        generatePrompt = "写下一段",
        reviewPrompt = "审核事实",
        assistant = Assistant(),
        onGenerate = { prompt -> prompts += prompt; "第${prompts.size}版" },
    )

    @Test
    fun passingReviewKeepsFirstText() = runBlocking {
        model.useAsChatModel()
        model.reply("""{"passed":true}""")

        val result = generate()

        assertEquals("第1版", result.text)
        assertTrue(result.reviewPassed)
        assertEquals(listOf("写下一段"), prompts)
        assertEquals("审核事实", model.prompt(0))
    }

    @Test
    fun failingReviewRegeneratesOnceWithReason() = runBlocking {
        model.useAsChatModel()
        // The JSON follows leading prose, so the review reply has to be parsed from the object
        // inside the text.
        model.reply("""审核结果 {"passed": false, "reason": "地点与上文矛盾"}""")

        val result = generate()

        assertEquals("第2版", result.text)
        assertFalse(result.reviewPassed)
        assertEquals("地点与上文矛盾", result.reviewReason)
        assertEquals(2, prompts.size)
        assertTrue(prompts[1].startsWith("写下一段") && prompts[1].contains("原因：地点与上文矛盾"))
        // Only one server request is made: the regeneration goes through onGenerate, and the
        // second draft is not reviewed again.
        assertEquals(1, model.server.requestCount)
    }
}
