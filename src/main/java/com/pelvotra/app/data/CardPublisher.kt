/*
 * Uploads a card's images one by one, then creates the card with the collected media ids,
 * reporting progress through a state flow that observers collect. Each publish call cancels the
 * running job and restarts the state at UPLOADING. On success the API cache is cleared and the
 * state ends at PENDING_REVIEW or PUBLISHED, depending on the returned card status. On any other
 * failure, the media uploaded so far are deleted and the state becomes FAILED.
 */
package com.pelvotra.app.data

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CardPublisher(
    private val repository: AppRepository,
    private val api: ApiService,
    private val cache: ApiCacheInterceptor
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later publish calls can
     * still launch; Main.immediate runs state updates on the main thread without a redispatch when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private val _state = MutableStateFlow(PublishTask())
    val state = _state.asStateFlow()

    fun publish(request: CreateCardRequest, images: List<Uri>) {
        // Cancelling first lets only the latest request drive state; the cancelled job's catch
        // leaves state untouched, so the reset below stands.
        job?.cancel()
        _state.value = PublishTask(
            phase = PublishPhase.UPLOADING,
            total = images.size
        )
        job = scope.launch {
            // Ids of images accepted so far, kept outside the try so the failure path can delete
            // them.
            val mediaIds = mutableListOf<Long>()
            try {
                // uploaded counts finished uploads: with 3 images it reports 0, 1, 2, then 3
                // at SUBMITTING.
                images.forEachIndexed { index, uri ->
                    _state.value = PublishTask(
                        phase = PublishPhase.UPLOADING,
                        uploaded = index,
                        total = images.size
                    )
                    val media = repository.uploadImage(uri, "card")
                    // Status 2 aborts the whole publish; ids collected before it stay in mediaIds
                    // and are deleted in the catch below.
                    if (media.status == 2) {
                        throw ApiException(
                            "IMAGE_REJECTED",
                            "有图片未通过审核，请更换后重试"
                        )
                    }
                    mediaIds += media.id
                }
                _state.value = PublishTask(
                    phase = PublishPhase.SUBMITTING,
                    uploaded = images.size,
                    total = images.size
                )
                // No images sends null imageIds rather than an empty list.
                val card = api.createCard(request.copy(imageIds = mediaIds.ifEmpty { null }))
                // Cleared only after a successful create, before the result state is set.
                cache.clearAll()
                // Status 4 takes the review-pending path; every other returned status is treated
                // as published.
                if (card.status == 4) {
                    AppMessenger.message("已提交", "内容正在等待人工复核")
                    _state.value = PublishTask(
                        phase = PublishPhase.PENDING_REVIEW,
                        cardId = card.id,
                        message = "内容已提交，正在等待人工复核。通过后会出现在大厅和你的需求列表里。"
                    )
                } else {
                    AppMessenger.message("发布成功", "你的需求已经出现在大厅")
                    _state.value = PublishTask(
                        phase = PublishPhase.PUBLISHED,
                        cardId = card.id
                    )
                }
            } catch (_: CancellationException) {
                // Cancelled: skip media cleanup and leave the state unchanged.
            } catch (throwable: Throwable) {
                // Also runs when createCard fails after all uploads succeeded, so every uploaded
                // image is deleted before FAILED is set.
                cleanup(mediaIds)
                val error = throwable.toUiError()
                _state.value = PublishTask(
                    phase = PublishPhase.FAILED,
                    message = error.message,
                    rejected = error.rejected
                )
            }
        }
    }

    /**
     * Each delete is wrapped in runCatching, so one failing id neither stops the remaining deletes
     * nor replaces the original error.
     */
    private suspend fun cleanup(mediaIds: List<Long>) {
        mediaIds.forEach { id ->
            runCatching { repository.deleteMedia(id) }
        }
    }
}
