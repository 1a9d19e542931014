/*
 * Forwards a message by sending its text and media ids to another conversation as a new message,
 * then shows a toast and calls onDismiss. runCatching catches any failure from the send, so the
 * toast and the dismissal happen on success and failure alike.
 */
package com.pelvotra.app.ui.chat

import android.content.Context
import android.widget.Toast
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.Conversation
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.SendMessageRequest
import java.util.UUID

internal suspend fun forwardMessage(
    context: Context,
    onDismiss: () -> Unit,
    message: Message,
    api: ApiService,
    conversation: Conversation
) {
    val result = runCatching {
        // Attached image ids take precedence; otherwise fall back to the single media id
        val mediaIds = message.images?.map { it.id }?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(message.mediaId)
        // Blank text and an empty id list are both sent as null. For example, no images and
        // mediaId 7 sends [7]. Each forward gets a fresh random clientMsgId.
        api.sendMessage(
            id = conversation.id,
            body = SendMessageRequest(
                content = message.content?.takeIf { it.isNotBlank() },
                imageIds = mediaIds.takeIf { ids -> ids.isNotEmpty() },
                clientMsgId = UUID.randomUUID().toString()
            )
        )
    }
    Toast.makeText(context, if (result.isSuccess) "已转发" else "转发失败", Toast.LENGTH_SHORT).show()
    onDismiss()
}
