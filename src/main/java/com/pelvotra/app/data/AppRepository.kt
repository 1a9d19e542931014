/*
 * Wraps ApiService calls with the input preparation they need: trimming fields, tagging login and
 * registration with the platform and a per-install device id, and reading image Uris into
 * multipart uploads.
 */
package com.pelvotra.app.data

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID

class AppRepository(
    private val context: Context,
    val api: ApiService,
) {
    /**
     * The id is created on the first call and kept in private preferences, so it stays the same
     * until app data is cleared; apply writes it asynchronously.
     */
    fun deviceId(): String {
        val prefs = context.getSharedPreferences("pelvotra_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    /**
     * The password is sent untrimmed, unlike the username.
     */
    suspend fun login(username: String, password: String) =
        api.login(LoginRequest(username.trim(), password, "android", deviceId()))

    suspend fun register(
        username: String,
        password: String,
        email: String,
        code: String,
        nickname: String,
    ) = api.register(
        RegisterRequest(
            username = username.trim(),
            password = password,
            email = email.trim(),
            code = code.trim(),
            nickname = nickname.trim(),
            platform = "android",
            deviceId = deviceId(),
        ),
    )

    /**
     * Reads the whole file into memory; a null stream becomes an IOException and an unknown type
     * falls back to image/jpeg, while the part filename stays fixed whatever the real type.
     */
    @Throws(IOException::class)
    suspend fun uploadImage(uri: Uri, purpose: String): Media {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取图片")
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", "image.jpg", body)
        return api.uploadMedia(purpose, part)
    }

    suspend fun deleteMedia(mediaId: Long) {
        api.deleteMedia(mediaId)
    }

    /**
     * Same read path as uploadImage, but posts to the avatar endpoint with its own fixed filename.
     */
    @Throws(IOException::class)
    suspend fun uploadAvatar(uri: Uri): Media {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取图片")
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
        return api.uploadAvatar(part)
    }
}
