package me.quanebex.rikkahub.data.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/** Text the app adds to the prompt beside the story engine's own sections. */
@Serializable
sealed class PromptInjection {
    /**
     * A writing mode the user switches on per assistant or conversation; active ones are listed in
     * the mode overlay, highest priority first.
     */
    @Serializable
    data class ModeInjection(
        val id: Uuid = Uuid.random(),
        val name: String = "",
        val content: String = "",
        val enabled: Boolean = true,
        val priority: Int = 0,
    ) : PromptInjection()
}
