package com.pelvotra.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.Conversation
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.ProfileUpdate
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.data.previewText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 对话列表。新消息推送时更新预览、未读数并把对话移到最前；
 * tab 切回 onResume 时仅在数据过期后补拉。
 */
internal class ChatListViewModel(
    private val api: ApiService,
    private val realtime: RealtimeClient,
    private val authStore: AuthStore,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatListState())
    val state: StateFlow<ChatListState> = _state.asStateFlow()
    private val throttle = RefreshThrottle()
    private val gate = LoadGate(60_000L)
    private var openedId: Long? = null

    /** tab 切回可见时调用：数据过期，或刚从某个对话回来（未读数已变），才补拉。 */
    fun onResume() {
        val back = openedId != null
        openedId = null
        if (gate.shouldRefreshOnResume() || back) load(fresh = back)
    }

    init {
        load()
        viewModelScope.launch {
            realtime.events.collect { ev ->
                when (ev) {
                    is RealtimeEvent.NewMessage -> onNewMessage(ev)
                    is RealtimeEvent.Recalled -> update(ev.convId) {
                        if (it.lastMsgId == ev.message.id) it.copy(lastMessage = ev.message.previewText()) else it
                    }
                    // 自己在任一设备上读过该对话后清零。
                    is RealtimeEvent.Read -> if (ev.userId == authStore.userId) update(ev.convId) { it.copy(unread = 0) }
                    is RealtimeEvent.Connected -> load(fresh = true)
                    is RealtimeEvent.ProfileChanged -> {
                        _state.value = _state.value.copy(
                            conversations = _state.value.conversations.map {
                                if (it.otherUserId != ev.userId) it
                                else it.copy(otherNickname = ev.nickname?.takeIf { n -> n.isNotBlank() } ?: it.otherNickname, otherAvatar = ev.avatar)
                            },
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    fun load(manual: Boolean = false, fresh: Boolean = manual) {
        if (manual && !throttle.tryAcquire()) return
        if (gate.inFlight) return
        gate.launch(viewModelScope) {
            _state.value = _state.value.copy(
                loading = !manual && _state.value.conversations.isEmpty(),
                refreshing = manual,
                error = null,
            )
            runCatching { api.conversations(if (fresh) "1" else null) }
                .onSuccess { list ->
                    _state.value = _state.value.copy(conversations = list, loading = false, refreshing = false)
                    ProfileCache.updateAll(list.map { ProfileUpdate(it.otherUserId, it.otherNickname, it.otherAvatar) })
                    gate.markLoaded()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, refreshing = false, error = e.friendlyMessage())
                }
        }
    }

    /** 打开对话即视为已读。 */
    fun opened(convId: Long) {
        openedId = convId
        update(convId) { it.copy(unread = 0) }
    }

    private fun onNewMessage(ev: RealtimeEvent.NewMessage) {
        val list = _state.value.conversations
        // 列表里还没有的对话（比如刚同意意向）：重新拉取。
        val conv = list.firstOrNull { it.id == ev.convId } ?: return load(fresh = true)
        if ((conv.lastMsgId ?: 0L) >= ev.message.id) return
        val mine = ev.message.senderId == authStore.userId
        val updated = conv.copy(
            lastMessage = ev.message.previewText(),
            lastMsgId = ev.message.id,
            lastMsgAt = ev.message.createdAt,
            unread = if (mine) conv.unread else conv.unread + 1,
        )
        _state.value = _state.value.copy(conversations = listOf(updated) + list.filter { it.id != ev.convId })
    }

    private fun update(convId: Long, change: (Conversation) -> Conversation) {
        _state.value = _state.value.copy(
            conversations = _state.value.conversations.map { if (it.id == convId) change(it) else it },
        )
    }
}
