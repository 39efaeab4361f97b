package me.quanebex.rikkahub.service.writing

/**
 * File-private, so other files in this package cannot use this tag.
 */
private const val TAG = "FastStoryPipeline"
