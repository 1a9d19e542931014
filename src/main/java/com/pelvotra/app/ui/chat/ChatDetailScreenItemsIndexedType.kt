package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Message

class ChatDetailScreenItemsIndexedType(
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // Throws for any item that is not a Message; all items share one content type.
        items[p1] as Message
        return "message"
    }
}
