/*
 * Turns a content-type function that takes an item into one that takes an index, by reading
 * items[index].
 */
package com.pelvotra.app.ui.hall

class DefaultContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
