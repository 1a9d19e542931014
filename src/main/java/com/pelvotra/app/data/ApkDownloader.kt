/*
 * Downloads an APK into an app-specific directory on the IO dispatcher, using its own OkHttpClient
 * that follows redirects. It names the file by version and removes an older copy. It then streams
 * the body in 16 KiB chunks and reports progress on the IO thread, at most once per whole percent
 * and only when the length is known. An HTTP error, a missing body or an empty file ends in
 * IOException.
 */
package com.pelvotra.app.data

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// 用独立的 OkHttpClient 下载安装包，跟随重定向。
object ApkDownloader {

    /**
     * Created once with the object. The 60-second read timeout bounds each wait for data, not the
     * whole download.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // 下载到应用专属目录并返回 File；onProgress 回调 0.0~1.0，长度未知时不回调。
    // 优先写到 getExternalFilesDir(Downloads)，不可用时退回 filesDir。
    suspend fun download(
        context: Context,
        url: String,
        version: String,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // getExternalFilesDir can return null, for example when external storage is unavailable,
        // and then internal filesDir is used.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val target = File(dir, "pelvotra-$version.apk")
        // Removes an earlier download of the same version before writing afresh.
        if (target.exists()) target.delete()

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) Pelvotra")
            .build()

        // execute blocks, which is acceptable on Dispatchers.IO; use closes the response on every
        // path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载失败（HTTP ${response.code}）")
            val body = response.body ?: throw IOException("下载内容为空")
            // This is -1 when the server sends no length, which skips every progress callback.
            val total = body.contentLength()
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var downloaded = 0L
                    var lastReportedPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            // 按 1% 档位回调。
                            val percent = (downloaded * 100 / total).toInt()
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                // Clamped so the value stays at most 1 even if more bytes arrive
                                // than contentLength declared.
                                onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                    }
                }
            }
        }
        // Checked after the streams close, so a zero-byte result is deleted rather than returned.
        if (target.length() <= 0) {
            target.delete()
            throw IOException("下载文件为空")
        }
        target
    }
}
