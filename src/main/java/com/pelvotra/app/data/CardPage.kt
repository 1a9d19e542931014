/*
 * Holds one page of cards with its page number, page size and whether more pages follow.
 */
package com.pelvotra.app.data

data class CardPage(
    val items: List<Card>? = null,
    val page: Int = 1,
    val size: Int = 20,
    val hasMore: Boolean = false
)
