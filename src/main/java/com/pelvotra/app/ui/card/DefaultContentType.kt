/*
 * Content-type function that returns null for every item given.
 */
package com.pelvotra.app.ui.card

internal object DefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?) = null
}
