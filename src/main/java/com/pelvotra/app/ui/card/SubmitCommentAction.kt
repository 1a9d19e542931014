/*
 * Drives comment submission through shared Compose states: run raises commentUploading, collects
 * media ids from uploads, then calls submitComment, whose onPosted clears the form and whose
 * onFailure hands the collected ids to cleanupCommentMedia.
 */
package com.pelvotra.app.ui.card

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.ApiException
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.Comment
import com.pelvotra.app.data.toUiError
import com.pelvotra.app.ui.components.UploadedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

// Uploads the attached images first, then submits the comment; uploaded media is cleaned up on failure.
internal class SubmitCommentAction(
  private val repository: AppRepository,
  private val model: CardDetailViewModel,
  private val commentUploading: MutableState<Boolean>,
  private val commentImages: MutableState<List<UploadedImage>>,
  private val commentText: MutableState<String>,
  private val replyTo: MutableState<Comment?>,
  private val scope: CoroutineScope,
) {
  suspend fun run() {
    commentUploading.value = true
    val mediaIds = mutableListOf<Long>()
    runCatching {
      commentImages.value.forEach {
        // Images without a localUri are skipped, since return@forEach acts like continue; with
        // three images where the second has none, only the first and third upload.
        val uri = it.localUri ?: return@forEach
        val media = repository.uploadImage(uri, "comment")
        // status 2: image rejected by review
        if (media.status == 2) {
          throw ApiException("IMAGE_REJECTED", "有图片未通过审核，请更换后重试")
        }
        // A rejected upload throws before this line, so its id is never added; ids collected
        // before it stay in the list for cleanup.
        mediaIds += media.id
      }
      model.submitComment(
        content = commentText.value,
        replyTo = replyTo.value,
        imageIds = mediaIds,
        onPosted = {
          commentText.value = ""
          replyTo.value = null
          commentImages.value = emptyList()
          commentUploading.value = false
        },
        onFailure = {
          commentUploading.value = false
          cleanupCommentMedia(scope, repository, mediaIds)
        },
      )
    }.onFailure {
      commentUploading.value = false
      cleanupCommentMedia(scope, repository, mediaIds)
      it.toUiError()
    }
  }
}

private fun cleanupCommentMedia(scope: CoroutineScope, repository: AppRepository, mediaIds: List<Long>) {
  // Each delete runs in its own coroutine and its failure is swallowed, so one failed delete
  // doesn't stop the rest; NonCancellable as the job detaches them from scope's cancellation.
  mediaIds.forEach { id -> scope.launch(NonCancellable) { runCatching { repository.deleteMedia(id) } } }
}
