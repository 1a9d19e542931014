/*
 * Sends a chat message with attached images. Each pending image is uploaded first, and the
 * collected media ids then go to the view model's send call with the text and the reply id.
 * chatUploading stays true until send reports back or something throws. Success clears the draft,
 * while a failure callback or a throw deletes the media uploaded so far.
 */
package com.pelvotra.app.ui.chat

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.components.UploadedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

internal class SendMessageAction(
    private val repository: AppRepository,
    private val vm: ChatDetailViewModel,
    private val chatUploading: MutableState<Boolean>,
    private val uploadError: MutableState<String?>,
    private val pendingImages: MutableState<List<UploadedImage>>,
    private val text: MutableState<String>,
    private val replyTo: MutableState<Message?>,
    private val outerScope: CoroutineScope
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        chatUploading.value = true
        uploadError.value = null
        val uploadedIds = mutableListOf<Long>()
        try {
            for (image in pendingImages.value) {
                // Images without a local URI are skipped and add no id.
                val uri = image.localUri ?: continue
                val media = repository.uploadImage(uri, "chat")
                uploadedIds.add(media.id)
            }
            vm.send(
                text.value,
                uploadedIds,
                replyTo.value?.id,
                {
                    text.value = ""
                    pendingImages.value = emptyList()
                    replyTo.value = null
                    chatUploading.value = false
                },
                {
                    chatUploading.value = false
                    uploadedIds.forEach { mediaId ->
                        outerScope.launch(NonCancellable) {
                            runCatching { repository.deleteMedia(mediaId) }
                        }
                    }
                }
            )
        } catch (t: Throwable) {
            // A throw from any upload or from send lands here; ids uploaded before it are deleted
            // and the message goes to uploadError.
            chatUploading.value = false
            uploadedIds.forEach { mediaId ->
                outerScope.launch(NonCancellable) {
                    runCatching { repository.deleteMedia(mediaId) }
                }
            }
            uploadError.value = t.friendlyMessage()
        }
    }
}
