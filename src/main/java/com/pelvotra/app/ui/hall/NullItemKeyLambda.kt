/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelvotra.app.ui.hall

object NullItemKeyLambda : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? {
        return null
    }
}
