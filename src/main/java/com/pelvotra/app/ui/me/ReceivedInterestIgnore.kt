/*
 * Click handler that passes this interest's id to the view model's ignore.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestIgnore(
    private val vm: ReceivedInterestsViewModel,
    private val interest: Interest
) : () -> Unit {
    override fun invoke() = vm.ignore(interest.id)
}
