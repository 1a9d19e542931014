package com.pelvotra.app.data

import com.google.gson.Gson
import retrofit2.HttpException
import java.io.IOException

/** 任意异常转为 UiError，并按需把可读原因通过 AppMessenger 提示。 */
fun Throwable.toUiError(notify: Boolean = true): UiError {
    val ui = when (this) {
        is ApiException -> UiError(message, code)
        is HttpException -> {
            // The error body is read here; empty or unparseable JSON gives null and the
            // status-code text is used instead.
            val body = runCatching {
                Gson().fromJson(response()?.errorBody()?.string(), ApiError::class.java)
            }.getOrNull()
            val serverMsg = body?.message?.takeIf { it.isNotBlank() }
            // 把命中的信号原因拼到提示里（details.signals 中的字符串元素）。
            val signals = (body?.details?.get("signals") as? List<*>)?.filterIsInstance<String>().orEmpty()
            // "ip:too fast" gives "too fast"; a signal without ':' is kept whole. At most three
            // distinct reasons are shown.
            val reasons = signals.mapNotNull { it.substringAfter(':').takeIf(String::isNotBlank) }
                .distinct().take(3)
            val reasonTail = if (reasons.isEmpty()) "" else "\n可能原因：" + reasons.joinToString("、")
            val message = when {
                // Reasons are only appended to a server message.
                serverMsg != null -> serverMsg + reasonTail
                code() == 401 -> "登录已失效，请重新登录"
                code() == 403 -> "没有权限执行这个操作"
                code() == 404 -> "内容不存在或已被删除"
                code() == 429 -> "操作太频繁，请稍后再试"
                else -> "请求失败，请稍后重试"
            }
            // The code comes from the body, not the HTTP status.
            UiError(message, body?.code)
        }
        is IOException -> UiError("网络不可用，请检查网络后重试", null)
        else -> UiError(message?.takeIf { it.isNotBlank() } ?: "出了点问题，请稍后重试", null)
    }
    // 已提示过的 ApiException 不再重复弹气泡
    val alreadyNotified = (this as? ApiException)?.notified == true
    if (notify && !alreadyNotified) AppMessenger.error(ui.message)
    return ui
}

/** 只取可读文案，不弹提示 */
fun Throwable.friendlyMessage(): String? = toUiError(notify = false).message

/** 把 HttpException 解析成可读的 ApiException 并触发全局气泡 */
fun HttpException.toApiException(): ApiException {
    val ui = toUiError(notify = false)
    // Shown here, so notified = true stops toUiError from showing it again.
    AppMessenger.error(ui.message)
    return ApiException(ui.code, ui.message, notified = true)
}
