/*
 * Holds the user's choices and looks models up by Uuid across every configured provider. Lookups
 * return null rather than throw. The default chatModelId is random, so getCurrentChatModel gives
 * null until a chosen model's id is stored.
 */
package me.quanebex.rikkahub.data.datastore

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.ProviderSetting

/**
 * The user's settings. The defaults name no provider: one is added (its base URL pointing at the
 * model's server) before any model call can be made.
 */
@Serializable
data class Settings(
    val chatModelId: Uuid = Uuid.random(),
    val fastModelId: Uuid? = null,
    val enableWebSearch: Boolean = false,
    val providers: List<ProviderSetting> = emptyList(),
)

/** The chat model the user picked, if a provider still offers it. */
fun Settings.getCurrentChatModel(): Model? = findModelById(chatModelId)

/** The model of the first of [ids] that a provider offers. */
fun Settings.findModelById(vararg ids: Uuid?): Model? {
    /**
     * Models of all providers, in provider order; when ids are duplicated, the first provider's
     * model wins.
     */
    val models = providers.flatMap { it.models }
    /**
     * Null ids are skipped; for example, findModelById(null, chatModelId) returns the chat model.
     */
    return ids.firstNotNullOfOrNull { id -> id?.let { models.firstOrNull { model -> model.id == it } } }
}

/** The provider among [providers] that offers this model. */
fun Model.findProvider(providers: List<ProviderSetting>): ProviderSetting? {
    // Matches by Uuid, not modelId, so two providers that offer the same API name stay distinct.
    return providers.firstOrNull { provider -> provider.models.any { it.id == id } }
}
