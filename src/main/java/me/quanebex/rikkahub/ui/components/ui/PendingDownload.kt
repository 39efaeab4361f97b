package me.quanebex.rikkahub.ui.components.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import me.quanebex.rikkahub.ui.pages.chat.ChatVM
import me.quanebex.rikkahub.utils.UpdateDownload

internal class PendingDownload(
    private val vm: ChatVM,
    private val context: Context,
    private val item: UpdateDownload,
    private val downloadProgress: MutableState<Float?>,
    private val downloadedFilePath: MutableState<String>,
    private val downloadError: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Any thrown error other than cancellation is stored in downloadError instead of
        // propagating, using its message or a fixed fallback text.
        runCatching {
            vm.updateChecker.downloadUpdateInApp(
                context = context,
                download = item,
                onProgress = { progress ->
                    // Unknown progress keeps the current value; otherwise progress never moves backwards
                    downloadProgress.value = when {
                        progress == null -> downloadProgress.value
                        downloadProgress.value == null -> progress
                        else -> maxOf(downloadProgress.value ?: 0f, progress)
                    }
                },
            )
        }.onSuccess { file ->
            downloadedFilePath.value = file.absolutePath
            // Completion forces full progress even when the last report was below 1.
            downloadProgress.value = 1f
        }.onFailure { error ->
            if (error is CancellationException) throw error
            downloadError.value = error.message ?: "下载失败"
            // Null progress clears the bar after a failure.
            downloadProgress.value = null
        }
    }
}
