package com.pelvotra.app.ui.card

/**
 * Yields null for every item; no content type is distinguished.
 */
private object DefaultContentType : (Any?) -> Any? {
  override fun invoke(p1: Any?) = null
}
