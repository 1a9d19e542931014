package com.pelvotra.app.ui.chat

/** itemsIndexed の key ラムダを index とその要素で呼び出す */
class MessageKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key sees both index and element.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
