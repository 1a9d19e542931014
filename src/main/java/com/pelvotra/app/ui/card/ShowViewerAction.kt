/*
 * Writes the given image urls and start index into viewerImages and viewerIndex.
 */
package com.pelvotra.app.ui.card

import androidx.compose.runtime.MutableState

internal class ShowViewerAction(
  private val viewerImages: MutableState<List<String>?>,
  private val viewerIndex: MutableState<Int>,
) : (List<String>, Int) -> Unit {
  override fun invoke(urls: List<String>, index: Int) {
    viewerImages.value = urls
    viewerIndex.value = index
  }
}
