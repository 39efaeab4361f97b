/*
 * Sealed and serialized polymorphically, so stored settings carry the "openai" type name and
 * decode back into OpenAI. ProviderManager's when must cover every subtype. In OpenAI, a blank
 * apiKey makes buildRequest send no Authorization header at all.
 */
package me.quanebex.ai.provider

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A configured provider: where its API is, its key and the models it offers. */
@Serializable
sealed class ProviderSetting {
    abstract val id: Uuid
    abstract val name: String
    abstract val enabled: Boolean
    abstract val models: List<Model>

    /** Any server that speaks the OpenAI chat-completions API. */
    @Serializable
    @SerialName("openai")
    data class OpenAI(
        override val id: Uuid = Uuid.random(),
        override val name: String = "OpenAI",
        override val enabled: Boolean = true,
        override val models: List<Model> = emptyList(),
        val baseUrl: String,
        val apiKey: String = "",
    ) : ProviderSetting()
}
