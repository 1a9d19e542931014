/*
 * Uploads an avatar through the repository and reports the outcome into two caller-owned states: a
 * rejection flag and a message.
 */
package com.pelvotra.app.ui.me

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.toUiError

internal suspend fun uploadEditProfileAvatar(
    repository: AppRepository,
    uri: Uri,
    onAvatarUploaded: () -> Unit,
    avatarRejected: MutableState<Boolean>,
    uploadError: MutableState<String?>,
) {
    runCatching { repository.uploadAvatar(uri) }
        .onSuccess { media ->
            avatarRejected.value = media.status == 2
            // Status 2 means the avatar was rejected, 0 means it is still under review.
            uploadError.value = when (media.status) {
                2 -> "头像未通过审核，请更换后重试"
                0 -> "头像审核中，通过后会自动显示"
                else -> null
            }
            // Runs on every successful upload, including rejected or pending ones, and only after
            // both states are set.
            onAvatarUploaded()
        }
        .onFailure { error ->
            val uiError = error.toUiError()
            // On failure, both states are overwritten from toUiError, replacing any earlier
            // message.
            avatarRejected.value = uiError.rejected
            uploadError.value = uiError.message
        }
}
