package me.quanebex.rikkahub.service.writing

/**
 * File-private, so other files may declare their own TAG.
 */
private const val TAG = "LocalWritingWorkshop"
private const val MAX_REVISION_COUNT = 2
