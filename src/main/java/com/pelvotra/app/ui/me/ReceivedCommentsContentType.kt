/*
 * Gives the content type for a list position by applying contentType to the comment at that index;
 * an index outside items throws.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.ReceivedComment

class ReceivedCommentsContentType(private val contentType: (ReceivedComment) -> Any?, private val items: List<ReceivedComment>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
