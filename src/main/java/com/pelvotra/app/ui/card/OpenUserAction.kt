/*
 * Calls onOpenUser with the userId of the comment it was built for.
 */
package com.pelvotra.app.ui.card

import com.pelvotra.app.data.Comment

internal class OpenUserAction(
  private val onOpenUser: (Long) -> Unit,
  private val comment: Comment,
) : () -> Unit {
  override fun invoke() {
    onOpenUser(comment.userId)
  }
}
