package com.pelvotra.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelvotra.app.MainActivity
import com.pelvotra.app.R

/** 系统通知：新消息、新意向 / 评论，以及实时服务的常驻通知。 */
object MessageNotifications {
    private const val CHANNEL_MESSAGES = "messages"
    private const val CHANNEL_ACTIVITY = "activity"
    private const val CHANNEL_SERVICE = "realtime_service"

    fun createChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_MESSAGES, "私信消息", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_ACTIVITY, "意向与评论", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_SERVICE, "后台消息服务", NotificationManager.IMPORTANCE_MIN),
            )
        )
    }

    /** RealtimeService 的前台常驻通知。 */
    fun serviceNotification(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle("消息通知已开启")
            .setContentText("保持连接以及时收到新消息")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openApp(ctx, 0, Intent(ctx, MainActivity::class.java)))
            .build()

    fun postMessage(ctx: Context, convId: Long, title: String?, body: String, subText: String?) {
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra(RealtimeService.EXTRA_CONVERSATION_ID, convId)
        val notification = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(title?.takeIf { it.isNotBlank() } ?: "新消息")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSubText(subText?.takeIf { it.isNotBlank() })
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, convId.toInt(), intent))
            .build()
        notify(ctx, "conversation", convId.toInt(), notification)
    }

    fun postActivity(ctx: Context, id: Long, title: String, text: String, subText: String?, target: String) {
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra(RealtimeService.EXTRA_OPEN_TARGET, target)
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ACTIVITY)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSubText(subText)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, (target.hashCode() * 31) + id.toInt(), intent))
            .build()
        notify(ctx, target, id.toInt(), notification)
    }

    private fun openApp(ctx: Context, requestCode: Int, intent: Intent): PendingIntent {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            ctx, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun notify(ctx: Context, tag: String, id: Int, notification: Notification) {
        // Without POST_NOTIFICATIONS (API 33+) the system refuses; nothing is shown then.
        runCatching { NotificationManagerCompat.from(ctx).notify(tag, id, notification) }
    }
}
