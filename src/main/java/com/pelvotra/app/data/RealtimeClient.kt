/*
 * Keeps at most one WebSocket to the chat endpoint and turns its JSON frames into RealtimeEvent
 * values on a shared flow. Session changes arrive through the collector started in init, and the
 * foreground and service flags arrive through their setters, which both go through syncConnection.
 * The socket field is the shared slot: connect fills it, while disconnect and the listener's close
 * and failure callbacks clear it. After an unplanned drop, scheduleReconnect waits with a growing
 * backoff, and onOpen resets that backoff.
 */
package com.pelvotra.app.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 进程级 WebSocket 客户端。
 *
 * - 仅在已登录且前台可见或服务激活时保持连接
 * - 未登录、后台且无服务、退出登录时一律断开
 * - 允许失败后指数补连，但不会在被判定不应连接时继续重试
 */
class RealtimeClient(private val auth: AuthStore) {

    private val gson = Gson()
    /**
     * SupervisorJob keeps a failed child, such as a reconnect job, from cancelling the session
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A read timeout of 0 disables it, so a quiet socket is not dropped for lack of traffic, and
     * the 25 s pings keep it alive.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Volatile because sendRead and the OkHttp callback threads read it without the lock; null
     * means no socket has been created, and connect relies on that.
     */
    @Volatile private var socket: WebSocket? = null
    private var reconnectJob: Job? = null
    /**
     * Counts reconnects since the last successful open and drives the backoff in
     * scheduleReconnect.
     */
    private var attempt = 0

    @Volatile private var foreground = false
    @Volatile private var serviceActive = false

    /**
     * The 64-slot buffer lets tryEmit return without suspending; events beyond it, or emitted with
     * no collector, are lost.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    init {
        scope.launch {
            // A null session means logout, so the manual disconnect also emits Disconnected(manual
            // = true).
            auth.session.collect { session ->
                if (session == null) disconnect(manual = true) else if (shouldConnect()) connect()
            }
        }
    }

    fun isForeground(): Boolean = foreground

    fun isServiceActive(): Boolean = serviceActive

    fun setForeground(value: Boolean) {
        foreground = value
        syncConnection()
    }

    fun setServiceActive(value: Boolean) {
        serviceActive = value
        syncConnection()
    }

    internal fun shouldConnect(): Boolean = auth.isLoggedIn && (foreground || serviceActive)

    @Synchronized
    private fun syncConnection() {
        // Runs on every flag change; turning a flag on while already connected does nothing
        // because connect returns early.
        if (shouldConnect()) connect() else disconnect(manual = true)
    }

    @Synchronized
    internal fun connect() {
        // Makes connect idempotent, because a socket that is created but not yet open is reused.
        if (socket != null) return
        // With no token, no socket is made and nothing retries until the next session or flag
        // change.
        val token = auth.token ?: return
        // An https base becomes wss and an http base becomes ws; the trailing slash is trimmed so
        // the path joins with a single slash.
        val wsBase = ApiConfig.baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .trimEnd('/')
        val req = Request.Builder()
            .url("$wsBase/ws/chat")
            .header("Authorization", "Bearer $token")
            .build()
        // Opening is asynchronous, so the slot is filled before onOpen and connected stays false
        // until then.
        socket = client.newWebSocket(req, listener)
    }

    @Synchronized
    internal fun disconnect(manual: Boolean) {
        // Cancelled first so a pending delayed connect cannot reopen the socket after this close.
        reconnectJob?.cancel()
        reconnectJob = null
        // The slot is cleared here, so the later onClosed for this socket fails its identity check
        // and neither emits nor reconnects.
        socket?.close(1000, "client close")
        socket = null
        _connected.value = false
        if (manual) {
            _events.tryEmit(RealtimeEvent.Disconnected(manual = true))
        }
    }

    private fun scheduleReconnect() {
        // A drop while logged out or in the background stays down until a session or flag change
        // calls connect.
        if (!shouldConnect()) return
        reconnectJob?.cancel()
        // attempt 0, 1, 2 and 3 give 2, 4, 8 and 16 s; attempt 4 gives 32 s, which is capped to 30
        // s, and the counter stops at 5.
        val delayMs = (2_000L shl attempt.coerceAtMost(4)).coerceAtMost(30_000L)
        attempt = (attempt + 1).coerceAtMost(5)
        reconnectJob = scope.launch {
            delay(delayMs)
            // connect() does nothing when a socket opened meanwhile; a dropped one has already
            // cleared the slot.
            if (shouldConnect()) connect()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open restarts the backoff at 2 s for the next drop.
            attempt = 0
            _connected.value = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val obj = gson.fromJson(text, JsonObject::class.java)
                // A missing type becomes an empty string, and like any unknown type it matches no
                // branch, so the frame is ignored.
                when (obj.get("type")?.asString.orEmpty()) {
                    "connected" -> _events.tryEmit(RealtimeEvent.Connected(obj.get("userId")?.asLong ?: 0L))
                    "message" -> {
                        // Returning from onMessage drops only this frame.
                        val convId = obj.get("convId")?.asLong ?: return
                        val msg = gson.fromJson(obj.getAsJsonObject("data"), Message::class.java) ?: return
                        // takeUnless turns a JSON null into a Kotlin null instead of letting
                        // asString throw.
                        val sender = obj.get("senderName")?.takeUnless { it.isJsonNull }?.asString
                        val title = obj.get("cardTitle")?.takeUnless { it.isJsonNull }?.asString
                        _events.tryEmit(RealtimeEvent.NewMessage(convId, msg, sender, title))
                    }
                    "recall" -> {
                        val convId = obj.get("convId")?.asLong ?: return
                        val msg = gson.fromJson(obj.getAsJsonObject("data"), Message::class.java) ?: return
                        val sender = obj.get("senderName")?.takeUnless { it.isJsonNull }?.asString
                        val title = obj.get("cardTitle")?.takeUnless { it.isJsonNull }?.asString
                        _events.tryEmit(RealtimeEvent.Recalled(convId, msg, sender, title))
                    }
                    "read" -> {
                        val convId = obj.get("convId")?.asLong ?: return
                        // A missing reader id falls back to 0.
                        val reader = obj.getAsJsonObject("data")?.get("userId")?.asLong ?: 0L
                        _events.tryEmit(RealtimeEvent.Read(convId, reader))
                    }
                    "card" -> {
                        val d = obj.getAsJsonObject("data") ?: return
                        val cardId = d.get("id")?.asLong ?: return
                        _events.tryEmit(
                            RealtimeEvent.CardStatusChanged(
                                cardId = cardId,
                                title = d.get("title")?.takeUnless { it.isJsonNull }?.asString,
                                status = d.get("status")?.asInt ?: 0,
                                statusLabel = d.get("statusLabel")?.takeUnless { it.isJsonNull }?.asString,
                            )
                        )
                    }
                    "interest" -> {
                        val i = gson.fromJson(obj.getAsJsonObject("data"), Interest::class.java) ?: return
                        // Unread counters are updated here even when nothing collects events.
                        UnreadStore.onInterest(i.id)
                        _events.tryEmit(RealtimeEvent.NewInterest(i))
                    }
                    "comment" -> {
                        val d = obj.getAsJsonObject("data") ?: return
                        val c = gson.fromJson(d, Comment::class.java) ?: return
                        val title = d.get("cardTitle")?.takeUnless { it.isJsonNull }?.asString
                        UnreadStore.onComment(c.id)
                        _events.tryEmit(RealtimeEvent.NewComment(c, title))
                    }
                    "profile" -> {
                        val d = obj.getAsJsonObject("data") ?: return
                        val userId = d.get("userId")?.asLong ?: return
                        _events.tryEmit(
                            RealtimeEvent.ProfileChanged(
                                userId = userId,
                                nickname = d.get("nickname")?.takeUnless { it.isJsonNull }?.asString,
                                avatar = d.get("avatar")?.takeUnless { it.isJsonNull }?.asString,
                            )
                        )
                    }
                }
            } catch (_: Throwable) {
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Locks the same monitor as the Synchronized methods, so this check-and-clear cannot
            // interleave with connect or disconnect.
            synchronized(this@RealtimeClient) {
                // Compare by identity so a late callback from a replaced or closed socket leaves
                // the current one, its state and its reconnects alone.
                if (socket !== webSocket) return
                socket = null
            }
            _connected.value = false
            _events.tryEmit(RealtimeEvent.Disconnected(manual = false))
            scheduleReconnect()
        }

        // Handshake errors and network loss take the same path as a clean close.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@RealtimeClient) {
                if (socket !== webSocket) return
                socket = null
            }
            _connected.value = false
            _events.tryEmit(RealtimeEvent.Disconnected(manual = false))
            scheduleReconnect()
        }
    }

    fun sendRead(convId: Long) {
        // With no socket, the read receipt is not sent and not queued for later.
        socket?.send("""{"type":"read","convId":$convId}""")
    }
}
