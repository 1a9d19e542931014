/*
 * Gives the content type for a list index by applying contentType to the interest there.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

class ReceivedInterestsContentType(private val contentType: (Interest) -> Any?, private val items: List<Interest>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
