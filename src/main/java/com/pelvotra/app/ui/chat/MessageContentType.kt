package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Message

class MessageContentType(
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws for any item that is not a Message; all items share one content type.
        items[index] as Message
        return "message"
    }
}
