package com.melbenix.shop.utils.update

import app.update.BaseDownUpdateService
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Downloads the update APK with OkHttp on a background thread and reports start, progress, done
 * or error through BaseDownUpdateService's notify methods.
 */
class DownUpdateService : BaseDownUpdateService() {

    /**
     * One client per service instance, built on the first download.
     */
    private val client by lazy { OkHttpClient() }

    override fun performDownload(url: String, file: String) {
        notifyDownloadStart(url)
        Thread {
            val target = File(file)
            val temp = File("$file.tmp")
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()
                    // A non-2xx answer or a missing body is thrown, so it takes the same cleanup
                    // and error path as network failures.
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()}")
                    // contentLength is -1 when the server sends no length; no progress is then
                    // reported, only the final done.
                    val total = body.contentLength()
                    target.parentFile?.mkdirs()
                    body.byteStream().use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                done += read
                                // Reported as a fraction from 0 to 1 after each chunk; for
                                // example, 4096 of 16384 bytes gives 0.25.
                                if (total > 0) notifyProgress(url, done.toDouble() / total)
                            }
                        }
                    }
                }
                // renameTo returns false instead of throwing, so this turns failure into an
                // exception that reaches the cleanup below.
                if (!temp.renameTo(target)) throw IOException("cannot write $file")
                notifyProgressDone(url)
            } catch (e: Exception) {
                // Deletes whatever part was written, whichever step failed.
                temp.delete()
                notifyDownloadError(url, e)
            }
        }.start()
    }

    override fun getErrorMessage(throwable: Throwable): String {
        return when (throwable) {
            is UnknownHostException, is ConnectException -> "网络连接失败，请检查网络"
            is SocketTimeoutException -> "网络连接超时"
            else -> "下载失败：${throwable.message}"
        }
    }
}
