/*
 * Draws one lazy-list row for an interest: it takes the item at the index, reads the loading flag
 * from screen state, and gives InterestRow accept and ignore actions.
 */
package com.pelvotra.app.ui.card

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Interest

internal class InterestRowContent(
  private val items: List<Any?>,
  private val vm: CardDetailViewModel,
  private val onOpenChat: (Long?, String?, String?, Long) -> Unit,
  private val card: Card,
  private val state: State<CardDetailState>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The item at this index must be an Interest; anything else throws ClassCastException.
    val interest = items[index] as Interest
    val actionLoading = state.value.actionLoading
    // Keyed remember reuses one action object across recompositions and rebuilds it only when a
    // captured value changes.
    val onAccept = remember(vm, interest, onOpenChat, card) {
      AcceptInterestAction(vm, interest, onOpenChat, card)
    }
    val onIgnore = remember(vm, interest) { IgnoreInterestAction(vm, interest) }
    InterestRow(
      interest = interest,
      actionLoading = actionLoading,
      onAccept = onAccept,
      onIgnore = onIgnore,
    )
  }
}
