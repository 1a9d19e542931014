package com.pelvotra.app.ui.chat

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.components.UploadedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

internal class ChatDetailScreenSendCoroutine(
    private val repository: AppRepository,
    private val vm: ChatDetailViewModel,
    private val chatUploadingDelegate: MutableState<Boolean>,
    private val uploadErrorDelegate: MutableState<String?>,
    private val pendingImagesDelegate: MutableState<List<UploadedImage>>,
    private val textDelegate: MutableState<String>,
    private val replyToDelegate: MutableState<Message?>,
    private val outerScope: CoroutineScope
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(suCoroutineScope: CoroutineScope) {
        chatUploadingDelegate.value = true
        uploadErrorDelegate.value = null
        var uploadedIds: MutableList<Long> = mutableListOf<Long>()
        try {
            // Uploads run one at a time, and pending images without a localUri are skipped.
            for (it in pendingImagesDelegate.value) {
                val uri = it.localUri ?: continue
                val media = repository.uploadImage(uri, "chat")
                uploadedIds.add(media.id)
            }
            // Inputs are cleared only on success; on failure they stay and the media already
            // uploaded are deleted.
            vm.send(
                textDelegate.value,
                uploadedIds,
                replyToDelegate.value?.id,
                {
                    textDelegate.value = ""
                    pendingImagesDelegate.value = emptyList<UploadedImage>()
                    replyToDelegate.value = null
                    chatUploadingDelegate.value = false
                },
                {
                    chatUploadingDelegate.value = false
                    uploadedIds.forEach { mediaId ->
                        outerScope.launch(NonCancellable) {
                            // Each delete runs in its own job and its failure is swallowed, so one
                            // failed delete does not stop the rest.
                            runCatching { repository.deleteMedia(mediaId) }
                        }
                    }
                }
            )
        } catch (t: Throwable) {
            // A throw from any upload or from send lands here; ids uploaded before it are deleted
            // and the message goes to uploadErrorDelegate.
            chatUploadingDelegate.value = false
            uploadedIds.forEach { mediaId ->
                outerScope.launch(NonCancellable) {
                    runCatching { repository.deleteMedia(mediaId) }
                }
            }
            uploadErrorDelegate.value = t.friendlyMessage()
        }
    }
}
