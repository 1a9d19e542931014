/*
 * Click handler that passes this interest's userId to onOpenUser.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestOpenUser(
    private val onOpenUser: (Long) -> Unit,
    private val interest: Interest
) : () -> Unit {
    override fun invoke() = onOpenUser(interest.userId)
}
