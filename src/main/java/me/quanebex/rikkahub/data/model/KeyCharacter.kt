/*
 * Serializable name and brief pair whose defaults let decoding omit either field.
 */
package me.quanebex.rikkahub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyCharacter(
    val name: String = "",
    val brief: String = "",
)
