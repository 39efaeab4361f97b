/*
 * buildRequest sends any level other than OFF as a lower-cased reasoning_effort.
 */
package me.quanebex.ai.core

/** How much the model may think before answering; OFF asks for no reasoning. */
enum class ReasoningLevel {
    OFF,
    LOW,
    MEDIUM,
    HIGH,
}
