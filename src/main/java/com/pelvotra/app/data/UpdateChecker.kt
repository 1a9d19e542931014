/*
 * Finds the newest published release and decides whether it beats the installed version.
 * latestRelease runs on the IO dispatcher and tries a static JSON manifest first, using the Gitee
 * latest-release API only when the manifest yields null. In either path, network, HTTP or parse
 * failures become null rather than exceptions. Both paths share one OkHttpClient with 8-second
 * connect and read timeouts and one Gson instance.
 */
package com.pelvotra.app.data

import com.google.gson.Gson
import com.pelvotra.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object UpdateChecker {

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * 先读取静态更新清单，拿不到时回退到 Gitee 最新 Release。
     */
    suspend fun latestRelease(): UpdateInfo? = withContext(Dispatchers.IO) {
        fetchManifest() ?: fetchGiteeRelease()
    }

    private fun fetchManifest(): UpdateInfo? = runCatching {
        val request = Request.Builder()
            .url(UpdateConfig.MANIFEST_URL)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val body = resp.body?.string() ?: return@runCatching null
            val m = gson.fromJson(body, UpdateInfo::class.java)
            // The manifest counts only if its version parses (e.g. "1.4.2") and it names a
            // download URL; otherwise the Gitee release is tried.
            if (parseVersion(m.version) == null || m.downloadUrl.isBlank()) return@runCatching null
            UpdateInfo(
                version = m.version,
                title = m.title.ifBlank { m.version },
                notes = m.notes,
                downloadUrl = m.downloadUrl,
                force = m.force,
            )
        }
    }.getOrNull()

    private fun fetchGiteeRelease(): UpdateInfo? = runCatching {
        val request = Request.Builder()
            .url(UpdateConfig.LATEST_RELEASE_API)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val body = resp.body?.string() ?: return@runCatching null
            val release = gson.fromJson(body, GiteeRelease::class.java)
            if (release.prerelease) return@runCatching null
            val tagVersion = parseVersion(release.tagName) ?: return@runCatching null
            // Picks the first asset whose name ends in ".apk" (any case) and has a non-blank URL;
            // a release without one yields null.
            val apk = release.assets.orEmpty().firstOrNull { asset ->
                asset.name?.lowercase()?.endsWith(".apk") == true &&
                    !asset.downloadUrl.isNullOrBlank()
            } ?: return@runCatching null
            // The title falls back to the parsed tag, so "v2.1.0-rc" gives "2.1.0". Gitee results
            // are always marked forced.
            UpdateInfo(
                version = release.tagName.orEmpty(),
                title = release.name?.takeIf { it.isNotBlank() } ?: tagVersion.joinToString("."),
                notes = release.body?.takeIf { it.isNotBlank() },
                downloadUrl = apk.downloadUrl.orEmpty(),
                force = true,
            )
        }
    }.getOrNull()

    /** 远程版本是否严格大于当前安装版本 */
    fun isNewer(remoteTag: String?, currentVersion: String = BuildConfig.VERSION_NAME): Boolean {
        val remote = parseVersion(remoteTag) ?: return false
        val current = parseVersion(currentVersion) ?: return false
        // A missing trailing part counts as zero, so "1.2" versus "1.2.0" returns false. The first
        // differing part decides, so 1.10 beats 1.9.
        for (i in 0 until maxOf(remote.size, current.size)) {
            val r = remote.getOrElse(i) { 0 }
            val c = current.getOrElse(i) { 0 }
            if (r != c) return r > c
        }
        return false
    }

    private fun parseVersion(raw: String?): List<Int>? {
        if (raw == null) return null
        val cleaned = raw.trim().removePrefix("v").removePrefix("V")
        if (cleaned.isBlank()) return null
        // Drops build metadata after '+' and a suffix after '-', so " v1.3.0-rc1+5" becomes [1, 3,
        // 0]. Any non-numeric part, or a lone number like "7", returns null.
        val core = cleaned.substringBefore('+').substringBefore('-')
        val parts = core.split('.').map { it.toIntOrNull() ?: return null }
        return if (parts.size >= 2) parts else null
    }
}
