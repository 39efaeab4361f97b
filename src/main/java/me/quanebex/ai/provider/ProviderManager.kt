/*
 * Maps each setting subtype to one shared provider built on the given HTTP client. The unchecked
 * cast lets callers pass any ProviderSetting without naming its subtype.
 */
package me.quanebex.ai.provider

import me.quanebex.ai.provider.providers.OpenAIProvider
import okhttp3.OkHttpClient

/** Picks the provider that speaks a setting's API. */
class ProviderManager(client: OkHttpClient) {
    private val openAIProvider = OpenAIProvider(client)

    @Suppress("UNCHECKED_CAST")
    fun getProviderByType(setting: ProviderSetting): Provider<ProviderSetting> {
        return when (setting) {
            is ProviderSetting.OpenAI -> openAIProvider
        } as Provider<ProviderSetting>
    }
}
