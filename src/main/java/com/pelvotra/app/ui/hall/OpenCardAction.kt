/*
 * Click action that passes the bound card's id to onOpenCard when invoked.
 */
package com.pelvotra.app.ui.hall

import com.pelvotra.app.data.Card

internal class OpenCardAction(
    private val onOpenCard: (Long) -> Unit,
    private val card: Card
) : () -> Unit {
    override fun invoke() {
        onOpenCard(card.id)
    }
}
