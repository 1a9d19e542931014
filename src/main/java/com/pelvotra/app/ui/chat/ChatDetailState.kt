/*
 * Holds the immutable screen state for one conversation: its messages, loading, paging and sending
 * flags, an error text and header details.
 */
package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Message

internal data class ChatDetailState(
    val messages: List<Message> = emptyList(),
    val loading: Boolean = true,
    val sending: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasOlder: Boolean = false,
    val error: String? = null,
    val conversationStatus: Int = 0,
    val title: String? = null,
    val otherAvatar: String? = null,
    val cardTitle: String? = null,
)
