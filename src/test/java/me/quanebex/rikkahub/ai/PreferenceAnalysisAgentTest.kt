/*
 * Checks that the preference analysis agent turns one scripted chat-model reply into stored
 * candidate preferences, and stores nothing when the reply holds no JSON. Each test queues the
 * reply on the mock model first. It then runs analyze on a one-message conversation, using the
 * current settings and a default Assistant, and reads the conversation's rows back through the
 * DAO. The mock model is made the chat model before every test so that the agent's request reaches
 * the scripted reply.
 */
package me.quanebex.rikkahub.ai

import kotlinx.coroutines.runBlocking
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO
import me.quanebex.rikkahub.data.model.Assistant
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.model.MessageNode
import me.quanebex.rikkahub.service.PreferenceAnalysisAgent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class PreferenceAnalysisAgentTest : AppTest() {
    private val conversation = Conversation(
        messageNodes = listOf(MessageNode(messages = listOf(UIMessage.user("他戴着礼帽，她赤足走进来。")))),
    )
    /**
     * A getter rather than a stored value, so every access resolves the DAO from the Koin
     * container of the running test.
     */
    private val dao get() = koin<UserPreferenceMemoryDAO>()

    @Before
    fun useModel() {
        model.useAsChatModel()
    }

    private suspend fun analyze() =
        koin<PreferenceAnalysisAgent>().analyze(conversation, koin<SettingsStore>().settingsFlow.value, Assistant())

    /**
     * Builds one preference object in the JSON shape the agent reads; only summary, confidence and
     * scope vary, while evidence and deviation stay fixed.
     */
    private fun pattern(summary: String, confidence: Float, scope: String) =
        """{"summary":"$summary","evidence":"他戴礼帽；他又戴礼帽","deviation":"常规不戴","confidence":$confidence,"scope":"$scope"}"""

    @Test
    fun twoPatternsBecomeCandidatesWithHalfTheirConfidence() = runBlocking {
        // The JSON object follows leading prose and also carries a deprecated entry, yet only the
        // two preferences come back as candidates.
        model.reply(
            """结果：{"preferences":[${pattern("男性角色总戴礼帽", 0.6f, "male_characters")},${pattern("女性角色常赤足", 0.8f, "female_characters")}],"deprecated":["角色偏好高跟鞋"]}""",
        )

        // analyze returns how many candidates it stored.
        assertEquals(2, analyze())

        // Sorting by strength fixes the order for the checks below: 0.6 first, then 0.8.
        val candidates = dao.listCandidatesByConversationId(conversation.id.toString()).sortedBy { it.strength }
        assertEquals(listOf("男性角色总戴礼帽", "女性角色常赤足"), candidates.map { it.preference })
        // Stored confidence is half the model's figure (0.6 → 0.3, 0.8 → 0.4), while strength
        // keeps the model's figure unchanged.
        assertEquals(listOf(0.3f, 0.4f), candidates.map { it.confidence })
        assertEquals(listOf(0.6f, 0.8f), candidates.map { it.strength })
        // The scope "male_characters" becomes a fixed applicability sentence.
        assertEquals("适用于所有男性角色的穿着场景", candidates[0].applicability)
    }

    @Test
    fun replyWithoutJsonStoresNothing() = runBlocking {
        model.reply("没有发现穿着偏好。")
        assertEquals(0, analyze())
        val id = conversation.id.toString()
        // Summing candidate and active rows shows that nothing was stored under either status.
        assertEquals(0, dao.listCandidatesByConversationId(id).size + dao.listActiveByConversationId(id).size)
    }
}
