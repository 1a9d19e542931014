/*
 * Key function that returns null for every item it receives.
 */
package com.pelvotra.app.ui.card

internal object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?) = null
}
