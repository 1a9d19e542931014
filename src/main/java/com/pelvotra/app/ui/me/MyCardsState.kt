/*
 * State for a card list: the chosen group, its cards, a loading flag and an error.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Card

data class MyCardsState(
    val group: String = "active",
    val cards: List<Card> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
