/*
 * Periodic background job that posts a system notification for each conversation whose latest
 * message id is newer than the last one notified. It checks the login state, the persisted on/off
 * switch and the realtime state from the app container in that order, then fetches conversations.
 * NotificationWork supplies the per-conversation stored msgId used to skip already-notified ones,
 * and the new id is written after each post.
 */
package com.pelvotra.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvotra.app.PelvotraApplication

/**
 * WorkManager 兜底轮询：检查会话列表，对有新消息的会话补发系统通知。
 *
 * 仅在实时连接既不在前台、服务也不活跃时补发，避免重复。
 */
class NotificationFallbackWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? PelvotraApplication
            ?: return Result.success()
        val container = app.container

        // 未登录静默成功，下次周期仍会运行
        if (!container.authStore.isLoggedIn) return Result.success()

        // 总开关关闭：静默退出
        if (!NotificationPrefs.enabled(applicationContext)) return Result.success()

        // 实时连接在前台或服务活跃时不兜底
        if (container.realtime.isForeground() || container.realtime.isServiceActive()) {
            return Result.success()
        }

        // 拉取会话列表，失败则重试
        val conversations = runCatching { container.api.conversations() }
            .getOrElse { return Result.retry() }

        for (conv in conversations) {
            if (conv.unread <= 0) continue
            val lastMsgId = conv.lastMsgId ?: continue
            // The stored default is 0, so a conversation that was never notified posts for any
            // positive lastMsgId; e.g. stored 40 with lastMsgId 42 posts, while lastMsgId 40 is
            // skipped.
            if (lastMsgId <= NotificationWork.notifiedId(applicationContext, conv.id)) continue

            val body = conv.lastMessage?.takeIf { it.isNotBlank() } ?: "收到一条新消息"
            MessageNotifications.postMessage(
                ctx = applicationContext,
                convId = conv.id,
                title = conv.otherNickname,
                body = body,
                subText = conv.cardTitle,
            )
            NotificationWork.markNotified(applicationContext, conv.id, lastMsgId)
        }
        return Result.success()
    }
}
