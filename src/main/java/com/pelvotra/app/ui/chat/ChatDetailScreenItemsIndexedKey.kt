package com.pelvotra.app.ui.chat

/** itemsIndexed の key ラムダを index とその要素で呼び出す */
class ChatDetailScreenItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws if p1 is outside items; the key sees both index and element.
     */
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
