/*
 * Key function that maps any item, including null, to null.
 */
package com.pelvotra.app.ui.feedback

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
