/*
 * Maps every index to one content type, so all conversation rows share it.
 */
package com.pelvotra.app.ui.chat

import com.pelvotra.app.data.Conversation

internal class ConversationContentType(
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "conversation"
    }
}
