package com.pelvotra.app.ui.card

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Interest

internal class ItemRowContent(
  private val items: List<Any?>,
  private val vm: CardDetailViewModel,
  private val onOpenChat: (Long?, String?, String?, Long) -> Unit,
  private val card: Card,
  private val stateDelegate: State<CardDetailState>,
) {
  @Composable
  operator fun invoke(itemsScope: LazyItemScope, i: Int) {
    // Throws ClassCastException if the list holds anything other than Interest items.
    val it = items[i] as Interest
    // Read during composition, so a change to the loading flag recomposes this row.
    val actionLoading = stateDelegate.value.actionLoading
    // Remembered so the action instances stay the same until one of the keys changes.
    val onAccept = remember(vm, it, onOpenChat, card) {
      AcceptInterestAction(vm, it, onOpenChat, card)
    }
    val onIgnore = remember(vm, it) { IgnoreInterestAction(vm, it) }
    InterestRow(
      interest = it,
      actionLoading = actionLoading,
      onAccept = onAccept,
      onIgnore = onIgnore,
    )
  }
}
