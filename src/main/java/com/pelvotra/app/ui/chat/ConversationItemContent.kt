/*
 * Renders one conversation row for a lazy list index, wiring taps to open the conversation or,
 * when present, the other user's profile.
 */
package com.pelvotra.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelvotra.app.data.Conversation

internal class ConversationItemContent(
    private val items: List<Conversation>,
    private val onOpenConversation: (Conversation) -> Unit,
    private val onOpenUser: (Long) -> Unit,
    private val state: State<ChatListState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        ConversationRow(
            conversation = conversation,
            showDivider = index < state.value.conversations.lastIndex,
            onOpen = { onOpenConversation(conversation) },
            onOpenUser = {
                val userId = conversation.otherUserId
                if (userId != null) onOpenUser(userId)
            }
        )
    }
}
