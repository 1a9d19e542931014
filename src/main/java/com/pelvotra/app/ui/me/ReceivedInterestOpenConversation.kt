/*
 * Click handler that opens the chat with the card title, and does nothing when the interest has no
 * conversationId.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestOpenConversation(
    private val interest: Interest,
    private val onOpenChat: (Long, String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        interest.conversationId?.let { onOpenChat(it, interest.cardTitle) }
    }
}
