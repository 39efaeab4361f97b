/*
 * Decides whether chat input is blocked by checking seven separate status values for any state
 * that is still running or waiting on a decision. Each status is tested against specific subtypes
 * with `is`.
 */
package me.quanebex.rikkahub.service

/**
 * Returns true as soon as any listed condition matches, because the checks are joined with
 * short-circuiting `||`. Any other subtype leaves input open.
 */
fun isChatInputLocked(
    dynamicPromptUpdateStatus: DynamicPromptUpdateStatus,
    characterCardUpdateStatus: CharacterCardUpdateStatus,
    characterCardReviewStatus: CharacterCardReviewStatus,
    storyMemoryUpdateStatus: StoryMemoryUpdateStatus,
    storyGenerationStatus: StoryGenerationStatus,
    profileClarificationStatus: ProfileClarificationStatus,
    chapterProgressStatus: ChapterProgressStatus,
): Boolean {
    // Profile clarification locks input only while it is Applying, or in QuestionReady,
    // ModificationDraftReady or CandidateReady with blocking true. A non-blocking QuestionReady
    // keeps input open. Card review also locks during PendingApproval, not just while Reviewing.
    return dynamicPromptUpdateStatus is DynamicPromptUpdateStatus.Updating ||
        storyMemoryUpdateStatus is StoryMemoryUpdateStatus.Updating ||
        storyMemoryUpdateStatus is StoryMemoryUpdateStatus.Scanning ||
        characterCardUpdateStatus is CharacterCardUpdateStatus.Updating ||
        characterCardReviewStatus is CharacterCardReviewStatus.Reviewing ||
        characterCardReviewStatus is CharacterCardReviewStatus.PendingApproval ||
        storyGenerationStatus is StoryGenerationStatus.Planning ||
        storyGenerationStatus is StoryGenerationStatus.Writing ||
        storyGenerationStatus is StoryGenerationStatus.Suggesting ||
        chapterProgressStatus is ChapterProgressStatus.Completing ||
        chapterProgressStatus is ChapterProgressStatus.ConfirmingEnd ||
        profileClarificationStatus is ProfileClarificationStatus.Applying ||
        (profileClarificationStatus is ProfileClarificationStatus.QuestionReady && profileClarificationStatus.blocking) ||
        (profileClarificationStatus is ProfileClarificationStatus.ModificationDraftReady && profileClarificationStatus.blocking) ||
        (profileClarificationStatus is ProfileClarificationStatus.CandidateReady && profileClarificationStatus.blocking)
}
