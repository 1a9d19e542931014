package com.pelvotra.app.ui.card

/**
 * Yields null for every item, so no explicit key is given.
 */
internal object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(p1: Any?) = null
}
