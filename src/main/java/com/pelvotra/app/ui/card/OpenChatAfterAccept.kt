/*
 * Callback that takes a conversation id, possibly null, and opens the chat with the interest's
 * nickname and the card's title and id.
 */
package com.pelvotra.app.ui.card

import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Interest

internal class OpenChatAfterAccept(
  private val onOpenChat: (Long?, String?, String?, Long) -> Unit,
  private val interest: Interest,
  private val card: Card,
) : (Long?) -> Unit {
  override fun invoke(conversationId: Long?) {
    onOpenChat(conversationId, interest.nickname, card.title, card.id)
  }
}
