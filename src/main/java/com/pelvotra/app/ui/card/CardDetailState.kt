/*
 * Immutable snapshot of card detail data and status; the defaults describe a load in progress with
 * no card, comments or interests, no error and no notice.
 */
package com.pelvotra.app.ui.card

import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Comment
import com.pelvotra.app.data.Interest

data class CardDetailState(
    val card: Card? = null,
    val comments: List<Comment> = emptyList(),
    val interests: List<Interest> = emptyList(),
    val loading: Boolean = true,
    val actionLoading: Boolean = false,
    val error: String? = null,
    val rejected: Boolean = false,
    val notice: String? = null
)
