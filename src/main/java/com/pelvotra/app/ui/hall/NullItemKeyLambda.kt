package com.pelvotra.app.ui.hall

/**
 * Key function that returns null for every item.
 */
object NullItemKeyLambda : Function1<Any?, Nothing?> {
    public override operator fun invoke(any: Any?): Nothing? {
        return null
    }
}
