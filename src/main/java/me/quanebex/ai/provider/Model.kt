package me.quanebex.ai.provider

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A model offered by a provider; [modelId] is the name the provider's API knows it by. */
@Serializable
data class Model(
    val id: Uuid = Uuid.random(),
    val modelId: String,
    val displayName: String = modelId,
    val customHeaders: Map<String, String> = emptyMap(),
    val customBodies: Map<String, JsonElement> = emptyMap(),
)
