/*
 * Marks a comment for deletion by storing it in commentDeleteTarget; no delete request happens
 * here.
 */
package com.pelvotra.app.ui.card

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.Comment

internal class DeleteCommentAction(
  private val comment: Comment,
  private val commentDeleteTarget: MutableState<Comment?>,
) : () -> Unit {
  override fun invoke() {
    commentDeleteTarget.value = comment
  }
}
