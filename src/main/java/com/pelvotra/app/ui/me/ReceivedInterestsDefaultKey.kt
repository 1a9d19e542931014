/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelvotra.app.ui.me

object ReceivedInterestsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
