/*
 * Immutable state for the received comments screen, starting in loading with no items.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.ReceivedComment

data class ReceivedCommentsState(
    val comments: List<ReceivedComment> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
)
