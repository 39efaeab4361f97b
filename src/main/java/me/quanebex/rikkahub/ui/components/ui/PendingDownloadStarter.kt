/*
 * Binds one update download to a start callback, so a later no-argument call starts that exact
 * item.
 */
package me.quanebex.rikkahub.ui.components.ui

import me.quanebex.rikkahub.utils.UpdateDownload

internal class PendingDownloadStarter(
    private val startPendingDownload: (UpdateDownload) -> Unit,
    private val item: UpdateDownload,
) {
    operator fun invoke() {
        startPendingDownload(item)
    }
}
