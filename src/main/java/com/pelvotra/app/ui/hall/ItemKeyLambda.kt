package com.pelvotra.app.ui.hall

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Key of the item at index; an index outside items throws.
     */
    public override operator fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
