/*
 * Click handler that passes this interest's cardId to onOpenCard.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestOpenCard(
    private val onOpenCard: (Long) -> Unit,
    private val interest: Interest
) : () -> Unit {
    override fun invoke() = onOpenCard(interest.cardId)
}
