/*
 * Keeps one conversation's chat screen state in a single StateFlow, replaced through copy() on
 * every change. Cached messages are shown first, then the server is asked for the latest page or
 * for what came after the newest local id. Realtime pushes are merged in as they arrive. Server
 * pages are sorted by id; older pages are put in front and newer messages at the end, with
 * duplicates dropped by id. After each change to the message list it is saved to ChatMessageCache,
 * and reads are reported over the socket or over HTTP.
 */
package com.pelvotra.app.ui.chat

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.ChatMessageCache
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.SendMessageRequest
import com.pelvotra.app.data.friendlyMessage
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * cacheUserId scopes the message cache and is compared with a pushed message's senderId, so the
 * user's own messages never replace the title.
 */
class ChatDetailViewModel(
    private val api: ApiService,
    private val realtime: RealtimeClient,
    private val cache: ChatMessageCache,
    private val cacheUserId: Long?,
    private val convId: Long,
    initialStatus: Int,
) : ViewModel() {
    companion object {
        /**
         * Only Connected events check this. For example, a reconnect 3000 ms after opening is
         * skipped, while one at 6000 ms triggers a fetch. onResume does not use it.
         */
        private const val STABLE_MILLIS = 5000L // 打开 5 秒内不补拉（用 WebSocket 推送）
    }
    private val _state = MutableStateFlow(
        ChatDetailState(conversationStatus = initialStatus),
    )
    internal val state: StateFlow<ChatDetailState> = _state.asStateFlow()
    /**
     * Stays null until loadConversation succeeds, and ProfileChanged events are matched against
     * it.
     */
    var otherUserId: Long? = null
        private set

    /**
     * elapsedRealtime is monotonic, so changing the wall clock cannot shift the stable window.
     */
    private val openedAt = SystemClock.elapsedRealtime()
    /**
     * Lets the first onResume pass without fetching, because init has just started loading.
     */
    private var resumedOnce = false

    init {
        // Running both in one coroutine means loadInitial sees the cached list and switches to the
        // incremental fetch instead of showing a blocking spinner.
        viewModelScope.launch {
            loadCached()
            loadInitial()
        }
        loadConversation()
        observeRealtime()
    }

    /** 先把本地缓存的最近消息秒显，再联网对齐。 */
    private suspend fun loadCached() {
        val cached = cache.load(cacheUserId, convId)
        // A push or network result may already have filled the list, so cached data never
        // overwrites it.
        if (cached.isNotEmpty() && _state.value.messages.isEmpty()) {
            _state.value = _state.value.copy(messages = cached, loading = false)
            markRead(cached.last().id)
        }
    }

    /** 从后台切回来时：WebSocket 没连上就补拉一次，但要避开刚打开的稳定期。 */
    fun onResume() {
        // Only the first call is consumed; every later resume checks the socket.
        if (!resumedOnce) { resumedOnce = true; return }
        // While connected, pushes keep the list current, so no fetch is needed.
        if (!realtime.connected.value) fetchAfterLatest()
    }

    fun loadInitial() {
        // 已有缓存/实时消息就不再阻塞式 loading，改为后台增量对齐。
        if (_state.value.messages.isNotEmpty()) {
            fetchAfterLatest()
            return
        }
        viewModelScope.launch {
            // The spinner appears only on this path, when there are no messages yet.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { api.messages(convId, limit = 30) }
                .onSuccess { page ->
                    val items = page.items.orEmpty().sortedBy { it.id }
                    _state.value = _state.value.copy(
                        loading = false,
                        messages = items,
                        hasOlder = page.hasMore,
                    )
                    persist()
                    // An empty page gives null, so markRead does nothing.
                    markRead(items.lastOrNull()?.id)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, error = e.friendlyMessage())
                }
        }
    }

    fun loadConversation() {
        viewModelScope.launch {
            // Failures are ignored, so the title and avatar keep their current values.
            runCatching { api.conversation(convId) }.onSuccess { conv ->
                ProfileCache.update(conv.otherUserId, conv.otherNickname, conv.otherAvatar)
                otherUserId = conv.otherUserId
                _state.value = _state.value.copy(
                    title = conv.otherNickname,
                    otherAvatar = conv.otherAvatar,
                    conversationStatus = conv.status,
                    cardTitle = conv.cardTitle,
                )
            }
        }
    }

    fun loadOlder() {
        // With no messages there is no anchor id to page before.
        val oldest = _state.value.messages.firstOrNull()?.id ?: return
        // Blocks overlapping page loads and stops once the server reported no more pages.
        if (_state.value.loadingOlder || !_state.value.hasOlder) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingOlder = true)
            runCatching { api.messages(convId, beforeId = oldest, limit = 30) }
                .onSuccess { page ->
                    val older = page.items.orEmpty()
                        .sortedBy { it.id }
                        .filter { m -> _state.value.messages.none { it.id == m.id } }
                    _state.value = _state.value.copy(
                        messages = older + _state.value.messages,
                        loadingOlder = false,
                        hasOlder = page.hasMore,
                    )
                    persist()
                }
                .onFailure {
                    _state.value = _state.value.copy(loadingOlder = false)
                }
        }
    }

    /**
     * 发送消息（可带图片 / 引用）。[imageIds] 为图片的 id；[replyToId] 为引用的消息 id。
     * [onSent] 在成功后回调；[onFailure] 在失败后回调。
     */
    fun send(
        content: String,
        imageIds: List<Long>,
        replyToId: Long?,
        onSent: () -> Unit,
        onFailure: () -> Unit = {},
    ) {
        val text = content.trim()
        // Whitespace-only text with no images sends nothing. With images, blank text is sent as
        // null.
        if (text.isEmpty() && imageIds.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, error = null)
            runCatching {
                api.sendMessage(
                    convId,
                    SendMessageRequest(
                        content = text.ifBlank { null },
                        clientMsgId = UUID.randomUUID().toString(),
                        imageIds = imageIds.ifEmpty { null },
                        replyToId = replyToId,
                    ),
                )
            }.onSuccess { sent ->
                append(sent)
                onSent()
            }.onFailure { e ->
                _state.value = _state.value.copy(error = e.friendlyMessage())
                onFailure()
            }
            // Runs after either branch, so sending is always cleared.
            _state.value = _state.value.copy(sending = false)
        }
    }

    fun recall(messageId: Long) {
        viewModelScope.launch {
            runCatching { api.recallMessage(messageId) }.onSuccess { updated ->
                _state.value = _state.value.copy(messages = applyRecall(updated))
                persist()
            }.onFailure { e -> _state.value = _state.value.copy(error = e.friendlyMessage()) }
        }
    }

    fun block(onBlocked: () -> Unit) {
        viewModelScope.launch {
            runCatching { api.blockConversation(convId) }.onSuccess {
                // The status is set locally instead of being fetched again.
                _state.value = _state.value.copy(conversationStatus = 1)
                onBlocked()
            }.onFailure { e -> _state.value = _state.value.copy(error = e.friendlyMessage()) }
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    private fun observeRealtime() {
        viewModelScope.launch {
            realtime.events.collect { event ->
                when (event) {
                    is RealtimeEvent.Connected -> {
                        // 断线重连后补拉漏掉的消息（打开 5 秒内不做，完全靠推送）。
                        if (SystemClock.elapsedRealtime() - openedAt > STABLE_MILLIS) {
                            fetchAfterLatest()
                            // Also refreshes the title and avatar that may have changed while the
                            // socket was offline.
                            loadConversation()
                        }
                    }
                    is RealtimeEvent.NewMessage -> if (event.convId == convId) {
                        // 对方资料放在推送里，直接刷新，不用再请求对话接口。
                        event.senderName?.takeIf { it.isNotBlank() && event.message.senderId != cacheUserId }?.let {
                            _state.value = _state.value.copy(title = it)
                        }
                        append(event.message, persist = false)
                        // Saves even when append dropped a duplicate.
                        persist()
                        // Every pushed message in this conversation is marked read right away.
                        markRead(event.message.id)
                    }
                    is RealtimeEvent.Recalled -> if (event.convId == convId) {
                        _state.value = _state.value.copy(messages = applyRecall(event.message))
                        persist()
                    }
                    is RealtimeEvent.ProfileChanged -> if (event.userId == otherUserId) {
                        event.nickname?.takeIf { it.isNotBlank() }?.let {
                            _state.value = _state.value.copy(title = it)
                        }
                        // The avatar is applied as received, null included.
                        _state.value = _state.value.copy(otherAvatar = event.avatar)
                    }
                    is RealtimeEvent.NewComment,
                    is RealtimeEvent.NewInterest,
                    is RealtimeEvent.Read,
                    is RealtimeEvent.Disconnected,
                    is RealtimeEvent.CardStatusChanged -> {}
                }
            }
        }
    }

    private fun fetchAfterLatest() {
        // 带上“最后一条消息 id”补拉之后的消息；若本地无消息，就退回拉最新一页。
        val afterId = _state.value.messages.lastOrNull()?.id
        viewModelScope.launch {
            val page = if (afterId == null) {
                // A failed request returns silently and leaves state unchanged.
                runCatching { api.messages(convId, limit = 30) }.getOrNull() ?: return@launch
            } else {
                // A single call fetches at most 50 newer messages; anything beyond waits for a
                // later call.
                runCatching { api.messages(convId, afterId = afterId, limit = 50) }.getOrNull()
                    ?: return@launch
            }
            val newer = page.items.orEmpty().sortedBy { it.id }
            if (afterId == null) {
                // With no local messages, the page replaces the list and also ends loading.
                _state.value = _state.value.copy(
                    messages = newer, loading = false, hasOlder = page.hasMore,
                )
            } else if (newer.isNotEmpty()) {
                // For example, local ids 1 to 10 and a response of 10 and 11 append only 11.
                val merged = newer.filter { m -> _state.value.messages.none { it.id == m.id } }
                if (merged.isNotEmpty()) {
                    _state.value = _state.value.copy(messages = _state.value.messages + merged)
                }
            }
            // Saves even when nothing was merged.
            persist()
            if (newer.isNotEmpty()) markRead(newer.last().id)
        }
    }

    /** 用撤回后的消息替换本地同一条消息，并同步刷新引用它的消息的预览。 */
    private fun applyRecall(updated: Message): List<Message> {
        // For example, recalling id 5 replaces message 5 and rewrites the preview of any message
        // whose replyTo.id is 5.
        return _state.value.messages.map { m ->
            when {
                m.id == updated.id -> updated
                m.replyTo != null && m.replyTo.id == updated.id ->
                    m.copy(replyTo = m.replyTo.copy(preview = "消息已撤回", type = 1))
                else -> m
            }
        }
    }

    private fun append(message: Message, persist: Boolean = true) {
        // Matching by id makes repeated delivery of the same message harmless.
        if (_state.value.messages.any { it.id == message.id }) return
        _state.value = _state.value.copy(messages = _state.value.messages + message)
        if (persist) persist()
    }

    private fun persist() {
        // Writes the whole current list, scoped by user and conversation.
        cache.save(cacheUserId, convId, _state.value.messages)
    }

    /** 标记已读：优先走 WebSocket，未连接则走 HTTP。 */
    private fun markRead(id: Long?) {
        // A null id, for example from an empty page, sends nothing.
        id ?: return
        if (realtime.connected.value) {
            // Read state is sent per conversation; the id only decides whether anything is sent.
            realtime.sendRead(convId)
        } else {
            viewModelScope.launch { runCatching { api.markRead(convId) } }
        }
    }
}
