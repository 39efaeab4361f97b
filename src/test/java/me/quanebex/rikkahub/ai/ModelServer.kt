/*
 * Imitates an OpenAI-style chat-completions endpoint for tests. reply queues answers, the
 * dispatcher records each request body and pops the next answer, and useAsChatModel points the
 * app's settings at the server's /v1 URL. Streaming requests get SSE chunks holding delta objects,
 * ending with data: [DONE]; other requests get one JSON body with a message object. Replies must
 * be queued before the app sends requests, because an empty queue answers 500.
 */
package me.quanebex.rikkahub.ai

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.rikkahub.data.datastore.Settings
import me.quanebex.rikkahub.data.datastore.SettingsStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.koin.core.context.GlobalContext

/**
 * A MockWebServer that answers each chat-completions request with the next queued reply: as one
 * JSON body, or as SSE deltas (split in two) when the request asks for a stream. A null reply
 * answers HTTP 500.
 */
class ModelServer {
    val server = MockWebServer()
    /**
     * A concurrent queue, because dispatch runs on the server's threads while the test thread adds
     * replies.
     */
    private val replies = ConcurrentLinkedQueue<Reply>()

    /** The JSON bodies of the requests, in the order they came. */
    val bodies = mutableListOf<JsonObject>()

    /** The pieces a stream sends; a plain answer joins them. Null answers HTTP 500. */
    private class Reply(val pieces: List<String>?)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
                // The body is recorded before a reply is polled, so a request answered with 500
                // still appears in bodies.
                synchronized(bodies) { bodies += body }
                val pieces = replies.poll()?.pieces ?: return MockResponse().setResponseCode(500)
                // The stream field must be the JSON literal true, whose content reads as "true".
                return if (body["stream"]?.jsonPrimitive?.content == "true") {
                    val events = pieces.joinToString("") { "data: ${chunk("delta", it)}\n\n" }
                    MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events + "data: [DONE]\n\n")
                } else {
                    MockResponse().setHeader("Content-Type", "application/json").setBody(chunk("message", pieces.joinToString("")).toString())
                }
            }
        }
    }

    /**
     * Splits each text in half for streaming, for example "abcde" becomes "ab" and "cde"; a null
     * text queues a 500 answer.
     */
    fun reply(vararg texts: String?) = texts.forEach { text ->
        replies += Reply(text?.let { listOf(it.take(it.length / 2), it.drop(it.length / 2)) })
    }

    /** Queues one reply that a stream sends as exactly these [pieces]. */
    fun replyInPieces(vararg pieces: String) {
        replies += Reply(pieces.toList())
    }

    /** The prompt text (the last message) of request [index]. */
    fun prompt(index: Int): String =
        bodies[index]["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content

    /**
     * key is "delta" for a stream event or "message" for a full reply; the id is always "c1".
     */
    private fun chunk(key: String, text: String) = buildJsonObject {
        put("id", "c1")
        put("choices", buildJsonArray {
            add(buildJsonObject {
                put("index", 0)
                putJsonObject(key) {
                    put("role", "assistant")
                    put("content", JsonPrimitive(text))
                }
            })
        })
    }

    /** Points the app's settings (from Koin) at this server with one chat model, and returns it. */
    fun useAsChatModel(model: Model = Model(modelId = "stand-in")): Model {
        // Requires Koin to be running, so it must be called after the app starts. The whole
        // Settings is replaced with defaults plus this provider, and runBlocking stores it before
        // returning.
        val store = GlobalContext.get().get<SettingsStore>()
        runBlocking {
            store.update {
                Settings(
                    chatModelId = model.id,
                    providers = listOf(
                        ProviderSetting.OpenAI(baseUrl = server.url("/v1").toString(), models = listOf(model)),
                    ),
                )
            }
        }
        return model
    }
}
