package com.pelvotra.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.ReceivedComment
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.UnreadStore
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReceivedCommentsViewModel(
    private val api: ApiService,
    private val realtime: RealtimeClient,
) : ViewModel() {
    private val _state = MutableStateFlow(ReceivedCommentsState())
    val state: StateFlow<ReceivedCommentsState> = _state.asStateFlow()
    private val throttle = RefreshThrottle()
    private val gate = LoadGate(60000L)

    init {
        load()
        // Realtime new comments are prepended to the list in place.
        viewModelScope.launch {
            realtime.events.collect { event ->
                if (event !is RealtimeEvent.NewComment) return@collect
                val c = event.comment
                ProfileCache.update(c.userId, c.nickname, c.avatar)
                if (_state.value.comments.any { it.id == c.id }) return@collect
                val newComment = ReceivedComment(
                    id = c.id, cardId = c.cardId, cardTitle = event.cardTitle,
                    userId = c.userId, nickname = c.nickname, avatar = c.avatar,
                    content = c.content, parentId = c.parentId,
                    replyToNickname = c.replyToNickname, createdAt = c.createdAt,
                )
                _state.value = _state.value.copy(comments = listOf(newComment) + _state.value.comments)
                UnreadStore.markCommentsSeen(newComment.id)
            }
        }
    }

    fun onResume() { if (gate.shouldRefreshOnResume()) load() }

    fun load(manual: Boolean = false) {
        if (manual && !throttle.tryAcquire()) return
        if (gate.inFlight) return
        gate.launch(viewModelScope) {
            val hasData = _state.value.comments.isNotEmpty()
            _state.value = _state.value.copy(
                loading = !manual && !hasData,
                refreshing = manual,
                error = null,
            )
            runCatching { api.receivedComments(bypassCache = if (manual) "1" else null) }
                .onSuccess {
                    _state.value = _state.value.copy(comments = it, loading = false, refreshing = false)
                    UnreadStore.markCommentsSeen(it.maxOfOrNull { c -> c.id } ?: 0L)
                    gate.markLoaded()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, refreshing = false, error = e.friendlyMessage())
                }
        }
    }
}
