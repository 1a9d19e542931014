package com.pelvotra.app.ui.chat

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.components.UploadedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChatDetailScreenSendCoroutine(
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
        chatDetailScreenLambda41(chatUploadingDelegate, true)
        chatDetailScreenLambda38(uploadErrorDelegate, null)
        var uploadedIds: MutableList<Long> = mutableListOf<Long>()
        try {
            // Uploads run one at a time, and pending images without a localUri are skipped.
            for (it in chatDetailScreenLambda31(pendingImagesDelegate)) {
                val uri = it.localUri ?: continue
                val media = repository.uploadImage(uri, "chat")
                uploadedIds.add(media.id)
            }
            // Inputs are cleared only on success; on failure they stay and the media already
            // uploaded are deleted.
            vm.send(
                chatDetailScreenLambda4(textDelegate),
                uploadedIds,
                chatDetailScreenLambda34(replyToDelegate)?.id,
                {
                    chatDetailScreenLambda5(textDelegate, "")
                    chatDetailScreenLambda32(pendingImagesDelegate, emptyList<UploadedImage>())
                    chatDetailScreenLambda35(replyToDelegate, null)
                    chatDetailScreenLambda41(chatUploadingDelegate, false)
                },
                {
                    chatDetailScreenLambda41(chatUploadingDelegate, false)
                    uploadedIds.forEach { mediaId ->
                        outerScope.launch {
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
            chatDetailScreenLambda41(chatUploadingDelegate, false)
            uploadedIds.forEach { mediaId ->
                outerScope.launch {
                    runCatching { repository.deleteMedia(mediaId) }
                }
            }
            chatDetailScreenLambda38(uploadErrorDelegate, t.friendlyMessage())
        }
    }
}
