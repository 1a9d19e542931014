/*
 * Starts a reply to a comment; when loggedIn is false it only calls onRequireLogin and leaves
 * replyTo unchanged.
 */
package com.pelvotra.app.ui.card

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.Comment

internal class ReplyAction(
  private val loggedIn: Boolean,
  private val comment: Comment,
  private val onRequireLogin: () -> Unit,
  private val replyTo: MutableState<Comment?>,
) : () -> Unit {
  override fun invoke() {
    if (!loggedIn) onRequireLogin() else replyTo.value = comment
  }
}
