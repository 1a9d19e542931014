/*
 * Broadcasts app-wide notices through a shared flow, dropping blank messages and repeats of the
 * same text within 1.2 seconds.
 */
package com.pelvotra.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AppMessenger {
    /**
     * Notices emitted with no collector are lost; once the 16-slot buffer is full, tryEmit fails
     * and the notice is dropped.
     */
    private val _events = MutableSharedFlow<AppNotice>(extraBufferCapacity = 16)
    val events: SharedFlow<AppNotice> = _events.asSharedFlow()
    private var lastMessage: String? = null
    private var lastAt = 0L

    fun show(
        message: String,
        title: String? = null,
        kind: AppNoticeKind = AppNoticeKind.INFO,
        action: AppNoticeAction? = null,
    ) {
        val normalized = message.trim()
        if (normalized.isEmpty()) return
        synchronized(this) {
            val now = System.currentTimeMillis()
            // Example: the same text at 0 ms and 800 ms shows once; at 1,300 ms it shows again, as
            // lastAt moves only when a notice goes out.
            if (normalized == lastMessage && now - lastAt < 1_200) return
            lastMessage = normalized
            lastAt = now
        }
        _events.tryEmit(AppNotice(title = title, message = normalized, kind = kind, action = action))
    }

    fun error(message: String) = show(message, "提示", AppNoticeKind.ERROR)
    fun message(title: String?, message: String, action: AppNoticeAction? = null) =
        show(message, title, AppNoticeKind.MESSAGE, action)
}
