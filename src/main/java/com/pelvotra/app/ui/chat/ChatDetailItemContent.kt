/*
 * Draws one row of a lazy chat list: a centred clock time when the row starts a time break, then
 * the message bubble. The row reads its message and its break flag at the same index. It decides
 * whether the current user sent the message, and it builds long-press and image-tap callbacks.
 * Those callbacks write only into mutable states held by the caller: the message chosen for the
 * menu, and the image list and start index for the viewer. The peer name comes from the loaded
 * screen state when that state has a title.
 */
package com.pelvotra.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.MessageImage
import com.pelvotra.app.data.clockTime
import com.pelvotra.app.ui.theme.tertiaryText

/**
 * Renders one chat row by index; items and timeBreaks are read by the same index.
 */
internal class ChatDetailItemContent(
    private val items: List<Message>,
    private val timeBreaks: BooleanArray,
    private val currentUserId: Long?,
    private val title: String,
    private val currentAvatar: String?,
    private val state: State<ChatDetailState>,
    private val allChatImages: List<MessageImage>,
    private val messageMenu: MutableState<Message?>,
    private val viewerImages: MutableState<List<MessageImage>>,
    private val viewerIndex: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be a valid position in items, because only timeBreaks is read with a
        // fallback.
        val message = items[index]
        // Indices outside the break table always show a timestamp
        val showTime = timeBreaks.getOrElse(index) { true }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showTime) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = clockTime(message.createdAt),
                        color = tertiaryText,
                        fontSize = 11.sp
                    )
                }
            }

            // When currentUserId is null, no message counts as mine.
            val mine = currentUserId != null && message.senderId == currentUserId
            // Keyed on the message, so the same lambda is reused across recompositions until the
            // row shows a different message.
            val onLongPress = remember(message) {
                { messageMenu.value = message }
            }
            // The viewer gets every image in the chat, so the user can page beyond this message;
            // if that list is empty it falls back to this message's images, or to an empty list.
            val onImageClick = remember(message, state, allChatImages) {
                { image: MessageImage ->
                    val images = allChatImages.ifEmpty { message.images.orEmpty() }
                    viewerImages.value = images
                    // indexOf gives -1 when the tapped image is missing from the chosen list, so
                    // the viewer opens at 0 instead.
                    viewerIndex.value = images.indexOf(image).coerceAtLeast(0)
                }
            }
            // If the state has no title yet, the constructor title is used as the peer name.
            MessageBubble(
                message = message,
                mine = mine,
                peerName = state.value.title ?: title,
                peerAvatarUrl = state.value.otherAvatar,
                selfAvatarUrl = currentAvatar,
                onLongPress,
                onImageClick
            )
        }
    }
}
