/*
 * Streams an update file over OkHttp into an updates folder under the app's files directory,
 * reporting progress as it copies. downloadUpdateInApp runs the blocking call on Dispatchers.IO
 * and returns the written file. It throws IOException on a non-success status or a missing body.
 */
package me.quanebex.rikkahub.utils

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** One file of an app update: its name and where to download it. */
data class UpdateDownload(
    val name: String,
    val url: String,
)

/** Fetches app updates from the update server. */
class UpdateChecker(private val client: OkHttpClient) {
    /**
     * Downloads [download] into the app's files folder. [onProgress] gets the fraction done, or null
     * while the server gave no size.
     */
    suspend fun downloadUpdateInApp(
        context: Context,
        download: UpdateDownload,
        onProgress: (Float?) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(download.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载失败：HTTP ${response.code}")
            val body = response.body ?: throw IOException("下载失败：空响应")
            // A length of -1 (unknown) or 0 becomes null, so progress is reported as null instead
            // of dividing by zero.
            val total = body.contentLength().takeIf { it > 0 }
            // mkdirs creates the folder on first use; a file that already has the same name is
            // overwritten.
            val file = File(File(context.filesDir, "updates").apply { mkdirs() }, download.name)
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Called after every buffer, on the IO thread; with a total of 4000 bytes
                        // and 1000 read so far, it reports 0.25.
                        onProgress(total?.let { done.toFloat() / it })
                    }
                }
            }
            file
        }
    }
}
