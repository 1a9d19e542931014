package com.pelvotra.app.ui.hall

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Content type of the item at index, which may be null.
     */
    public override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
