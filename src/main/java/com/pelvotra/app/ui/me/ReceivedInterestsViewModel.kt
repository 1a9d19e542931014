/*
 * Holds the received-interest list in one state flow. load() fills it from the API, and
 * NewInterest events from the realtime stream add to it. accept() and ignore() then change single
 * items in place. load() is skipped while gate reports a load in flight, and manual loads must
 * also pass throttle. After each successful fetch, and after each inserted event, UnreadStore is
 * told the newest interest id that has been seen.
 */
package com.pelvotra.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.UnreadStore
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我收到的兴趣列表。
 * - 拉取后即刻将全部已读标为已读
 * - 处理中：请求中按钮 loading；成功后状态翻转 + 显示会话入口
 *
 * 实时：订阅 interest 事件流——收到后头插入列表；tab 切回 onResume 时仅在
 * 事件流静默超 60 秒再补拉。
 */
class ReceivedInterestsViewModel(
    private val api: ApiService,
    private val realtime: RealtimeClient,
) : ViewModel() {

    private val _state = MutableStateFlow(ReceivedInterestsState())
    val state: StateFlow<ReceivedInterestsState> = _state.asStateFlow()
    private val throttle = RefreshThrottle()
    private val gate = LoadGate(60_000L)

    /** tab 切回可见时调用：仅事件流静默超阈值才静默补拉。 */
    fun onResume() {
        if (gate.shouldRefreshOnResume()) load()
    }

    init {
        load()
        // 订阅实时事件：待处理的新兴趣头插入列表（已存在则忽略）。
        viewModelScope.launch {
            realtime.events.collect { ev ->
                if (ev is RealtimeEvent.NewInterest && ev.interest.status == 0) {
                    ProfileCache.update(ev.interest.userId, ev.interest.nickname, ev.interest.avatar)
                    val list = _state.value.interests
                    // The id check keeps an interest that a load already brought in from being
                    // added twice or marked seen again.
                    if (list.none { it.id == ev.interest.id }) {
                        _state.value = _state.value.copy(interests = listOf(ev.interest) + list)
                        // 前台收到（已显示）即视为已读。
                        UnreadStore.markInterestsSeen(ev.interest.id)
                    }
                }
            }
        }
    }

    fun load(manual: Boolean = false) {
        // A denied manual refresh returns silently; automatic loads from init and onResume bypass
        // the throttle.
        if (manual && !throttle.tryAcquire()) return
        // A call made while a load runs is dropped, not queued, so a manual refresh during an
        // automatic load does nothing.
        if (gate.inFlight) return
        gate.launch(viewModelScope) {
            // The full-screen loading flag is set only for a non-manual load into an empty list.
            // For example, a resume refetch with 5 items shown sets neither loading nor
            // refreshing.
            _state.value = _state.value.copy(
                loading = !manual && _state.value.interests.isEmpty(),
                refreshing = manual,
                error = null,
            )
            // A manual refresh passes "1" to the API; other loads pass null.
            runCatching { api.receivedInterests(if (manual) "1" else null) }
                .onSuccess { list ->
                    _state.value = _state.value.copy(
                        interests = list, loading = false, refreshing = false,
                    )
                    // 列表已拉取成功 → 我方所有兴趣铃铛熄灭。
                    UnreadStore.markInterestsSeen(list.maxOfOrNull { it.id } ?: 0L)
                    // markLoaded is reached only on success; a failed load does not call it.
                    gate.markLoaded()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false, refreshing = false, error = e.friendlyMessage(),
                    )
                }
        }
    }

    fun accept(id: Long, onAccepted: (conversationId: Long?) -> Unit) {
        viewModelScope.launch {
            // actionId holds a single id, so starting a second action before the first finishes
            // replaces it.
            _state.value = _state.value.copy(actionId = id, error = null)
            runCatching { api.acceptInterest(id) }
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        interests = _state.value.interests.map {
                            // Accepting sets status 1 and stores the conversation id from the
                            // response on the matching item only.
                            if (it.id == id) it.copy(status = 1, conversationId = resp.conversationId)
                            else it
                        },
                        actionId = null,
                    )
                    // The callback runs after the state update and may receive a null conversation
                    // id.
                    onAccepted(resp.conversationId)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(actionId = null, error = e.friendlyMessage())
                }
        }
    }

    fun ignore(id: Long) {
        viewModelScope.launch {
            // If the request fails, actionId is cleared and the error is shown, while the item
            // keeps its old status.
            _state.value = _state.value.copy(actionId = id, error = null)
            runCatching { api.ignoreInterest(id) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        interests = _state.value.interests.map {
                            // Ignoring sets status 2 and leaves conversationId untouched.
                            if (it.id == id) it.copy(status = 2) else it
                        },
                        actionId = null,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(actionId = null, error = e.friendlyMessage())
                }
        }
    }
}
