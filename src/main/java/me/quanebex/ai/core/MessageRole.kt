/*
 * Labels a message's author; buildRequest writes it as each message's role.
 */
package me.quanebex.ai.core

import kotlinx.serialization.Serializable

/** Who wrote a message; the names are sent to the model lower-cased. */
@Serializable
enum class MessageRole {
    SYSTEM,
    USER,
    ASSISTANT,
    TOOL,
}
