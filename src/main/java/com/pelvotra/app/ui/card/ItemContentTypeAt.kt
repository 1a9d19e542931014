/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.pelvotra.app.ui.card

internal class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
