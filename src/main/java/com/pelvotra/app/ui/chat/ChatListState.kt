/*
 * Immutable conversation-list state; it starts loading, with no conversations and no error.
 */
package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Conversation

internal data class ChatListState(
    val conversations: List<Conversation> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
)
