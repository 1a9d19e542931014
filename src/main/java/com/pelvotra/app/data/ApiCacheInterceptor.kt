/*
 * Sits in the OkHttp chain and keeps GET bodies on disk, one file per URL inside a folder per user
 * id or "guest". A file within its path's TTL answers without any network call. Otherwise a
 * successful live response is saved, and a stored file replaces a thrown IOException or a 5xx
 * reply. Successful non-GET calls to most /api/v1/ paths wipe the current user's folder. Every
 * cached reply comes back as a 200 JSON response marked X-Offline-Cache: 1.
 */
package com.pelvotra.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Small app-private GET response cache with per-path TTLs; it also serves cached
 * data when a live request fails or returns a server error.
 * Cache files are isolated per signed-in account.
 */
class ApiCacheInterceptor(context: Context, private val authStore: AuthStore) : Interceptor {
    private val root = File(context.filesDir, "api_cache")
    private val maxBytes = 2L * 1024 * 1024
    private val basePath = URI(ApiConfig.baseUrl).path ?: "/"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = "/" + request.url.encodedPath.removePrefix(basePath).trimStart('/')
        if (!request.method.equals("GET", ignoreCase = true)) {
            val response = chain.proceed(request)
            if (response.isSuccessful && invalidatesCache(path)) clearCurrentUser()
            return response
        }
        // Auth, media and actuator GETs are never read from or written to the cache.
        if (path.startsWith("/api/v1/auth/") || path.startsWith("/media/") || path.startsWith("/actuator/")) {
            return chain.proceed(request)
        }

        val file = cacheFile(request.url.toString())
        // Bypass skips only the fresh-hit check; the response is still saved and still has the
        // offline fallback.
        val bypass = request.header("X-Bypass-Cache") == "1"
        val ttl = ttlSeconds(path)
        if (!bypass && ttl > 0 && file.exists()) {
            val ageSeconds = (System.currentTimeMillis() - file.lastModified()) / 1000
            // With ttl 15, a file written 16 s ago is refetched, and a file dated in the future
            // gives a negative age and is not used.
            if (ageSeconds in 0..ttl) cached(request, file)?.let { return it }
        }

        return try {
            val response = chain.proceed(request)
            if (response.isSuccessful) {
                if (ttl > 0) save(response, file)
            } else if (response.code >= 500 && file.exists()) {
                // The failed response is closed before the cached one replaces it, so its body is
                // released.
                cached(request, file)?.also { response.close() }?.let { return it }
            }
            response
        } catch (error: IOException) {
            // With no usable file, the original IOException propagates.
            cached(request, file) ?: throw error
        }
    }

    private fun save(response: Response, file: File) {
        runCatching {
            val length = response.body?.contentLength() ?: -1L
            // An unknown length (-1) passes this check, so the peek below enforces the limit.
            if (length > maxBytes) return
            // One byte past the limit tells a body of unknown length that is too large to keep.
            val bytes = response.peekBody(maxBytes + 1).bytes()
            // Empty bodies are not stored, and cached() would treat an empty file as absent
            // anyway.
            if (bytes.isEmpty() || bytes.size > maxBytes) return
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
    }

    private fun cached(request: Request, file: File): Response? {
        if (!file.exists() || file.length() == 0L) return null
        return runCatching {
            Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-Offline-Cache", "1")
                .body(file.readBytes().toResponseBody("application/json".toMediaType()))
                .build()
        }.getOrNull()
    }

    /**
     * Order matters: "/api/v1/cards/7/comments" hits the comments rule (30) before the generic
     * cards rule (20). A result of 0 means the response is never saved and never served fresh.
     */
    private fun ttlSeconds(path: String): Long = when {
        path == "/api/v1/config/public" -> 86_400
        path == "/api/v1/conversations" -> 15
        path.startsWith("/api/v1/me/feedback") -> 60
        path.startsWith("/api/v1/me/sessions") -> 60
        path == "/api/v1/cards" -> 20
        path.startsWith("/api/v1/users/") -> 120
        path == "/api/v1/me/profile" -> 60
        path.startsWith("/api/v1/me/cards") -> 30
        path.startsWith("/api/v1/me/interests") -> 30
        path.startsWith("/api/v1/me/received") -> 30
        path.startsWith("/api/v1/cards/") && path.endsWith("/comments") -> 30
        path.startsWith("/api/v1/cards/") -> 20
        else -> 0
    }

    /**
     * Writes to conversations and messages keep the cache, and so do writes to any path starting
     * "/api/v1/media".
     */
    private fun invalidatesCache(path: String): Boolean =
        path.startsWith("/api/v1/") &&
            !path.startsWith("/api/v1/auth/") &&
            !path.startsWith("/api/v1/media") &&
            !path.startsWith("/api/v1/conversations") &&
            !path.startsWith("/api/v1/messages")

    private fun clearCurrentUser() {
        // Only the folder of the account signed in now is removed.
        val owner = authStore.userId?.toString() ?: "guest"
        runCatching { File(root, owner).deleteRecursively() }
    }

    private fun cacheFile(url: String): File {
        val owner = authStore.userId?.toString() ?: "guest"
        // Hashing the full URL, query included, gives a 64-hex-character name, so each distinct
        // query gets its own file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
        return File(File(root, owner), "$digest.json")
    }

    /**
     * Removes every account's folder, guest included.
     */
    fun clearAll() {
        runCatching { root.deleteRecursively() }
    }
}
