/*
 * Ignores an interest by passing only its id to the view model.
 */
package com.pelvotra.app.ui.card

import com.pelvotra.app.data.Interest

internal class IgnoreInterestAction(
  private val vm: CardDetailViewModel,
  private val interest: Interest,
) : () -> Unit {
  override fun invoke() {
    vm.ignoreInterest(interest.id)
  }
}
