/*
 * Drives one provider against the scripted HTTP server in three ways: a plain call, a streamed
 * call, and a streamed call that fails and falls back. Each time it checks both the returned text
 * and what was sent. The provider is found the way the app finds it: the current chat model from
 * settings, that model's provider setting, then the ProviderManager implementation for that
 * setting. Every reply is queued before the call that consumes it. model.bodies gathers request
 * bodies across all steps, so the final count depends on every earlier call.
 */
package me.quanebex.rikkahub.ai

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.datastore.findProvider
import me.quanebex.rikkahub.data.datastore.getCurrentChatModel
import me.quanebex.rikkahub.service.backgroundTextGenerationParams
import me.quanebex.rikkahub.service.generateTextWithRawTrace
import me.quanebex.rikkahub.service.rawTraceDelta
import org.junit.Assert.assertEquals
import org.junit.Test

class ProviderTest : AppTest() {
    @Test
    fun plainStreamedAndFallbackReplies() = runBlocking {
        // The custom header and custom body value are set on the model so that later checks can
        // find them in the outgoing request.
        model.useAsChatModel(
            Model(modelId = "m", customHeaders = mapOf("X-Book" to "1"), customBodies = mapOf("top_p" to JsonPrimitive(0.5))),
        )
        val settings = koin<SettingsStore>().settingsFlow.value
        val chatModel = settings.getCurrentChatModel()!!
        val setting = chatModel.findProvider(settings.providers)!!
        val provider = koin<ProviderManager>().getProviderByType(setting)
        val messages = listOf(UIMessage.user("你好"))

        model.reply("你好，旅人。")
        val plain = provider.generateText(setting, messages, backgroundTextGenerationParams(chatModel))
        assertEquals("你好，旅人。", plain.choices.single().message!!.toText())
        // takeRequest returns the first recorded request, the plain call, whose headers must carry
        // the model's custom header.
        val first = model.server.takeRequest()
        assertEquals("1", first.getHeader("X-Book"))
        // The custom body entry is merged into the JSON request body as the number 0.5.
        assertEquals("0.5", model.bodies[0]["top_p"].toString())

        model.reply("雨停了")
        val deltas = provider.streamText(setting, messages, TextGenerationParams(model = chatModel)).toList()
        // The scripted stream arrives as two chunks; rawTraceDelta gives each chunk's text, "雨"
        // and then "停了".
        assertEquals(listOf("雨", "停了"), deltas.map { it.rawTraceDelta() })

        // A whitespace-only piece between two others stays in the streamed text.
        model.replyInPieces("雨停了。", "\n\n", "天亮了")
        val streamed = provider.generateTextWithRawTrace(setting, messages, TextGenerationParams(model = chatModel)) {}
        assertEquals("雨停了。\n\n天亮了", streamed)

        // A failing stream (HTTP 500) falls back to exactly one plain call.
        model.reply(null, "备用回答")
        val chunks = mutableListOf<String>()
        val text = provider.generateTextWithRawTrace(setting, messages, TextGenerationParams(model = chatModel)) { chunks += it }
        assertEquals("备用回答", text)
        // The callback receives the fallback text once, as a single chunk.
        assertEquals(listOf("备用回答"), chunks)
        // Five bodies in all: plain, streamed, streamed in pieces, the failed stream, and its
        // plain fallback.
        assertEquals(5, model.bodies.size)
        // Dropping the first three leaves the failed request with stream=true and the fallback
        // with stream=false.
        assertEquals(listOf("true", "false"), model.bodies.drop(3).map { it["stream"].toString() })
    }
}
