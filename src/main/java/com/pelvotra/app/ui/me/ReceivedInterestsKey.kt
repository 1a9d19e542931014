/*
 * Gives the key for a list index by applying key to the interest at that index.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestsKey(private val key: (Interest) -> Any, private val items: List<Interest>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
