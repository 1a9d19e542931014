/*
 * Click handler that asks the view model to accept this interest. It opens the chat with the card
 * title only when accept returns a non-null conversation id.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestAccept(
    private val vm: ReceivedInterestsViewModel,
    private val interest: Interest,
    private val onOpenChat: (Long, String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        vm.accept(interest.id) { cid ->
            cid?.let { onOpenChat(it, interest.cardTitle) }
        }
    }
}
