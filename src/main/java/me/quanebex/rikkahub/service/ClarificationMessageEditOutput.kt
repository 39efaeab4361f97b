/*
 * Serializable revised message text plus reason; defaults let either field be absent when decoded.
 */
package me.quanebex.rikkahub.service

import kotlinx.serialization.Serializable

@Serializable
internal data class ClarificationMessageEditOutput(
    val revisedText: String = "",
    val reason: String = "",
)
