/*
 * Holds one story memory preference from a conversation, with positive and negative examples and
 * signals kept as string lists.
 */
package me.quanebex.rikkahub.ui.pages.extensions

/**
 * Status, strength and confidence are plain strings, and nothing here checks their values.
 */
data class StoryMemoryPreferenceItem(
    val id: String,
    val conversationId: String,
    val conversationTitle: String,
    val category: String,
    val preference: String,
    val positiveExamples: List<String>,
    val negativeExamples: List<String>,
    val signals: List<String>,
    val status: String,
    val applicability: String,
    val strengthLabel: String,
    val evidence: String,
    val confidenceLabel: String,
    val updatedAtLabel: String,
)
