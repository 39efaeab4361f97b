/*
 * Turns the app's messages into chat-completions requests over OkHttp and parses the replies back
 * into MessageChunk values. generateText and streamText both build their request through
 * buildRequest and differ only in the stream flag. Both hand each reply object to parseChunk,
 * which reads the "message" key for whole replies and the "delta" key for stream events. The
 * blocking HTTP work runs on Dispatchers.IO. Any non-2xx answer raises an IOException carrying the
 * status code and the body.
 */
package me.quanebex.ai.provider.providers

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.core.ReasoningLevel
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.provider.TextGenerationParams
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage
import me.quanebex.ai.ui.UIMessageChoice
import me.quanebex.ai.ui.UIMessagePart
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shared parser; replies are read as untyped JSON trees, so the field access below decides what a
 * reply must contain.
 */
private val JSON = Json { ignoreUnknownKeys = true }

/**
 * The OpenAI-compatible chat-completions API: POST {baseUrl}/chat/completions, whole or as a
 * server-sent event stream of deltas.
 */
class OpenAIProvider(private val client: OkHttpClient) : Provider<ProviderSetting.OpenAI> {
    override suspend fun generateText(
        providerSetting: ProviderSetting.OpenAI,
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): MessageChunk = withContext(Dispatchers.IO) {
        // execute() blocks the thread, hence withContext(IO). use closes the response even when
        // parsing throws.
        client.newCall(buildRequest(providerSetting, messages, params, stream = false)).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read before the status check so the error can include what the server
            // sent. A missing body becomes an empty string.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $body")
            parseChunk(JSON.parseToJsonElement(body).jsonObject, key = "message")
        }
    }

    /**
     * A cold flow: the request is sent anew on each collection. flowOn moves the blocking reads
     * onto IO, while the collector keeps its own context.
     */
    override fun streamText(
        providerSetting: ProviderSetting.OpenAI,
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<MessageChunk> = flow {
        // If the collector is cancelled, emit throws, and use then closes the response.
        client.newCall(buildRequest(providerSetting, messages, params, stream = true)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${response.body?.string()}")
            val source = response.body?.source() ?: throw IOException("empty stream")
            while (true) {
                // readUtf8Line returns null at the end of the stream, which ends the loop even
                // when no [DONE] marker arrives.
                val line = source.readUtf8Line() ?: break
                // Server-sent events also carry blank separator lines, comments and other fields;
                // only data lines hold chunks.
                if (!line.startsWith("data:")) continue
                // Trimming accepts both the "data:" and "data: " forms; for example, "data:
                // [DONE]" becomes "[DONE]".
                val data = line.removePrefix("data:").trim()
                // The end marker is not JSON, so it has to be caught before parseToJsonElement
                // sees it.
                if (data == "[DONE]") break
                // Each event becomes one chunk whose choices carry a delta. A line that does not
                // parse throws, and that ends the flow with the error.
                emit(parseChunk(JSON.parseToJsonElement(data).jsonObject, key = "delta"))
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Builds one POST request whose body is the same in both modes apart from the stream flag.
     */
    private fun buildRequest(
        setting: ProviderSetting.OpenAI,
        messages: List<UIMessage>,
        params: TextGenerationParams,
        stream: Boolean,
    ): Request {
        val body = buildJsonObject {
            put("model", params.model.modelId)
            // Each message is flattened to its role plus its joined text parts, so reasoning parts
            // are not sent back.
            put("messages", JsonArray(messages.map { message ->
                buildJsonObject {
                    put("role", message.role.name.lowercase())
                    put("content", message.toText())
                }
            }))
            put("stream", stream)
            // Optional fields are written only when set, so the server applies its own defaults
            // otherwise.
            params.temperature?.let { put("temperature", it) }
            params.maxTokens?.let { put("max_tokens", it) }
            // For example, MEDIUM is sent as reasoning_effort "medium"; OFF leaves the field out.
            if (params.reasoningLevel != ReasoningLevel.OFF) put("reasoning_effort", params.reasoningLevel.name.lowercase())
        }
        // Map plus puts customBody last, so its keys override the built ones. For example, a
        // customBody "temperature" replaces params.temperature.
        val merged = JsonObject(body + params.customBody)
        return Request.Builder()
            .url(setting.baseUrl.trimEnd('/') + "/chat/completions")
            .apply {
                if (setting.apiKey.isNotBlank()) header("Authorization", "Bearer ${setting.apiKey}")
                // header() replaces any earlier value of the same name, so a custom Authorization
                // header overrides the key's.
                params.customHeaders.forEach { (name, value) -> header(name, value) }
            }
            .post(merged.toString().toRequestBody("application/json".toMediaType()))
            .build()
    }

    /**
     * Reads one response object or stream event. key selects "message" or "delta". The parsed
     * UIMessage is stored in the field of the same name in each choice, and the other field stays
     * null.
     */
    private fun parseChunk(json: JsonObject, key: String): MessageChunk {
        // A missing choices array gives an empty list; a choices value that is not an array
        // throws.
        val choices = json["choices"]?.jsonArray.orEmpty().map { element ->
            val choice = element.jsonObject
            // A choice whose key is absent or not an object yields no message, for example an
            // event that carries only finish_reason.
            val content = choice[key] as? JsonObject
            val message = content?.let {
                val parts = buildList {
                    // Reasoning is added before content, each only when present and not JSON null,
                    // so an empty delta gives a message with no parts.
                    it.text("reasoning_content")?.let { text -> add(UIMessagePart.Reasoning(text)) }
                    it.text("content")?.let { text -> add(UIMessagePart.Text(text)) }
                }
                UIMessage(role = MessageRole.ASSISTANT, parts = parts)
            }
            // index is read from its primitive content, so both 1 and "1" give 1; a missing or
            // non-numeric index falls back to 0.
            UIMessageChoice(
                index = choice.text("index")?.toIntOrNull() ?: 0,
                delta = message.takeIf { key == "delta" },
                message = message.takeIf { key == "message" },
                finishReason = choice.text("finish_reason"),
            )
        }
        // A missing id or model becomes an empty string.
        return MessageChunk(
            id = json.text("id").orEmpty(),
            model = json.text("model").orEmpty(),
            choices = choices,
        )
    }

    /**
     * Returns a primitive's content as text, or null when the field is absent, JSON null, an
     * object or an array. Numbers come back as their digits, for example 2 as "2".
     */
    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
}
