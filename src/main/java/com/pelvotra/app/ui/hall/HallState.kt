/*
 * Immutable snapshot of the hall screen: the loaded cards, the loading, paging and refresh flags,
 * error text, and the chosen scene and keyword filter.
 */
package com.pelvotra.app.ui.hall

import com.pelvotra.app.data.Card

data class HallState(
    val cards: List<Card> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val page: Int = 1,
    val scene: String? = null,
    val keyword: String = "",
)
