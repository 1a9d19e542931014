/*
 * Uploads each picked image that has a local URI, then submits the trimmed text with the collected
 * media ids through the view model. The uploading flag is raised for the whole sequence and
 * cleared on both paths. The callback given to submit and any thrown error both clear uploaded
 * media, each in a NonCancellable launch.
 */
package com.pelvotra.app.ui.feedback

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.components.UploadedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

internal suspend fun submitFeedback(
    repository: AppRepository,
    model: FeedbackSubmitViewModel,
    feedbackUploading: MutableState<Boolean>,
    images: MutableState<List<UploadedImage>>,
    content: MutableState<String>,
    scope: CoroutineScope,
    localError: MutableState<String?>,
) {
    // Ids are added as each upload finishes, so a failure midway still knows which to delete.
    val imageIds = mutableListOf<Long>()
    feedbackUploading.value = true
    try {
        images.value.forEach { image ->
            image.localUri?.let { uri -> imageIds.add(repository.uploadImage(uri, "feedback").id) }
        }
        model.submit(content.value.trim(), imageIds) {
            images.value = emptyList()
            imageIds.forEach { id ->
                scope.launch(NonCancellable) {
                    // runCatching keeps a failed delete from throwing into the scope.
                    runCatching { repository.deleteMedia(id) }
                }
            }
        }
        feedbackUploading.value = false
    } catch (throwable: Throwable) {
        // Drop any images already uploaded for this failed submission
        imageIds.forEach { id ->
            scope.launch(NonCancellable) {
                runCatching { repository.deleteMedia(id) }
            }
        }
        // The error is reported through caller-owned state and is not rethrown.
        localError.value = throwable.friendlyMessage()
        feedbackUploading.value = false
    }
}
