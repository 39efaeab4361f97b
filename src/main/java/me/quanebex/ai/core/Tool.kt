/*
 * Describes a function the model can call, as plain data. The schema is kept behind a function, so
 * it is built each time parameters is invoked. execute suspends while it runs. InputSchema has a
 * single object form.
 */
package me.quanebex.ai.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import me.quanebex.ai.ui.UIMessagePart

/**
 * A function the model may call: [execute] receives the model's JSON arguments and returns the
 * parts that go back to the model as the tool's result.
 */
data class Tool(
    val name: String,
    val description: String,
    val parameters: () -> InputSchema,
    val execute: suspend (JsonElement) -> List<UIMessagePart>,
)

/** The JSON schema of a tool's arguments. */
sealed class InputSchema {
    data class Obj(
        val properties: JsonObject,
        val required: List<String> = emptyList(),
    ) : InputSchema()
}
