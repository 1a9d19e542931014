/*
 * Keeps the background notification switch in a private shared-preferences file. Reads return true
 * when the key has never been written, and writes use apply, so they are saved asynchronously.
 */
package com.pelvotra.app.data

import android.content.Context

/**
 * 后台消息通知总开关（持久化）。
 *
 * 默认开启；关闭后 [NotificationFallbackWorker] 兜底任务会静默跳过。
 */
object NotificationPrefs {
    private const val FILE = "pelvotra_settings"
    private const val KEY_BACKGROUND = "background_message_notify"

    /** 当前后台消息通知总开关。 */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND, true)

    /** 设置总开关。 */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BACKGROUND, enabled)
            .apply()
    }
}
