/*
 * Defines one shared Json whose flags let decoding tolerate extra keys, loose syntax and invalid
 * values.
 */
package me.quanebex.rikkahub.utils

import kotlinx.serialization.json.Json

/** The app's one Json: lenient towards model output and old stored data. */
val jsonInstant = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}
