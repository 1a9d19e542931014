/*
 * Turns an index-and-conversation key function into an index-only one by looking up the item.
 */
package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Conversation

internal class ItemKeyFunction(
    private val key: (Int, Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
