/*
 * Draws one hall card with horizontal page padding around it. Clicking the card sends that card's
 * id to onOpenCard.
 */
package com.pelvotra.app.ui.hall

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelvotra.app.data.Card
import com.pelvotra.app.ui.components.NeedCard
import com.pelvotra.app.ui.components.pagePadding

@Composable
fun CardItem(card: Card, onOpenUser: (Long) -> Unit, onOpenCard: (Long) -> Unit) {
    Box(Modifier.padding(horizontal = pagePadding)) {
        // The action is remembered using onOpenCard and card as keys, so one action object is kept
        // across recompositions until either value changes.
        val onClick = remember(onOpenCard, card) { OpenCardAction(onOpenCard, card) }
        NeedCard(card, onOpenUser, onClick)
    }
}
