/*
 * Accepts an interest by its id through the view model, passing an OpenChatAfterAccept callback
 * that opens the chat for that interest and card.
 */
package com.pelvotra.app.ui.card

import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Interest

internal class AcceptInterestAction(
  private val vm: CardDetailViewModel,
  private val interest: Interest,
  private val onOpenChat: (Long?, String?, String?, Long) -> Unit,
  private val card: Card,
) : () -> Unit {
  override fun invoke() {
    vm.acceptInterest(interest.id, OpenChatAfterAccept(onOpenChat, interest, card))
  }
}
