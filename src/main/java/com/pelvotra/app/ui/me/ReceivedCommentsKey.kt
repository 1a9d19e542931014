/*
 * Gives the key for a list index by applying key to the comment stored at that index.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.ReceivedComment

class ReceivedCommentsKey(private val key: (ReceivedComment) -> Any, private val items: List<ReceivedComment>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
