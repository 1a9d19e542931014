/*
 * Opens the image viewer at one image of a message: an index into that message's images becomes a
 * position in the whole chat's image list.
 */
package com.pelvotra.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvotra.app.data.Message

private class SelectViewerIndexAction(
    private val message: Message,
    private val allChatImages: List<String>,
    private val stateDelegate: State<ChatDetailState>,
    private val viewerImagesDelegate: MutableState<List<String>>,
    private val viewerIndexDelegate: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val imgs = messageImageUrls(message)
        if (i in imgs.indices) {
            // Offset counts images of status-0 messages before this one; earlier ones with 2 and 3
            // images and i = 1 give index 6.
            var offset = 0
            for (m in stateDelegate.value.messages) {
                if (m.id == message.id) break
                if (m.status == 0) offset += messageImageUrls(m).size
            }
            viewerImagesDelegate.value = allChatImages
            viewerIndexDelegate.value = offset + i
        }
    }
}
