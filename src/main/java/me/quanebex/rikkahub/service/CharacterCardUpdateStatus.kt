/*
 * Holds the states of the card flows. CharacterCardUpdateResult is what CharacterCardUpdateHandler
 * returns, and CharacterCardUpdateStatus repeats its cases for display and adds Updating for a run
 * in progress. The remaining types track proposed card and dynamic-entry changes and the user's
 * choices about them.
 */
package me.quanebex.rikkahub.service


/** What the character card flow shows: a card update running, or how the last one ended. */
sealed class CharacterCardUpdateStatus {
    data object Idle : CharacterCardUpdateStatus()
    data object Updating : CharacterCardUpdateStatus()
    /**
     * E.g. a scan that adds two cards and changes one gives Updated(updatedCards = 1, newCards =
     * 2).
     */
    data class Updated(val updatedCards: Int, val newCards: Int) : CharacterCardUpdateStatus()
    data object Skipped : CharacterCardUpdateStatus()
    data object Failed : CharacterCardUpdateStatus()
    data object Timeout : CharacterCardUpdateStatus()
}

/** How one card update ended, before it becomes a [CharacterCardUpdateStatus]. */
sealed class CharacterCardUpdateResult {
    /**
     * CharacterCardUpdateHandler's two methods return only the other four cases.
     */
    data object Idle : CharacterCardUpdateResult()
    data class Updated(val updatedCards: Int, val newCards: Int) : CharacterCardUpdateResult()
    data object Skipped : CharacterCardUpdateResult()
    data object Failed : CharacterCardUpdateResult()
    data object Timeout : CharacterCardUpdateResult()
}

/** A proposed card change waiting for the user. */
sealed class CharacterCardReviewStatus {
    data object Idle : CharacterCardReviewStatus()
    data object Reviewing : CharacterCardReviewStatus()
    data object PendingApproval : CharacterCardReviewStatus()
}

/** The lorebook's dynamic entries being rewritten after a turn. */
sealed class DynamicPromptUpdateStatus {
    data object Idle : DynamicPromptUpdateStatus()
    data object Updating : DynamicPromptUpdateStatus()
}

/** A keyword or field change offered for review; decisions are kept per [id]. */
data class ReviewCandidate(val id: String)

data class KeywordReviewDecision(val candidate: ReviewCandidate, val accepted: Boolean)

data class FieldConflictResolution(val candidate: ReviewCandidate, val keepExisting: Boolean)
