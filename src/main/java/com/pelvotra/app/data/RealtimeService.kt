/*
 * Runs a foreground Android service that listens to realtime events from the app container and
 * turns them into system notifications. On creation it sets up notification channels, enters the
 * foreground, marks the realtime layer as service-active and starts collecting its event flow.
 * onDestroy clears that flag and cancels the collection. Events are dropped while realtime reports
 * foreground, and any event type other than messages, comments and interests is ignored.
 */
package com.pelvotra.app.data

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.pelvotra.app.PelvotraApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RealtimeService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * collector on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val container: AppContainer
        get() = (application as PelvotraApplication).container

    override fun onCreate() {
        super.onCreate()
        MessageNotifications.createChannels(this)
        // Android requires startForeground soon after startForegroundService, so it runs before
        // any slower setup.
        startForeground(1001, MessageNotifications.serviceNotification(this))
        // Paired with setServiceActive(false) in onDestroy, so the flag holds only while this
        // service is alive.
        container.realtime.setServiceActive(true)
        scope.launch {
            container.realtime.events.collect { event ->
                if (container.realtime.isForeground()) return@collect
                when (event) {
                    is RealtimeEvent.NewMessage -> {
                        // Skips messages the signed-in user sent, so a user is never notified of
                        // their own messages.
                        if (event.message.senderId == container.authStore.userId) return@collect
                        notifyMessage(event)
                    }
                    is RealtimeEvent.NewComment -> notifyComment(event)
                    is RealtimeEvent.NewInterest -> notifyInterest(event)
                    else -> Unit
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Schedules a restart through NotificationWork when the user removes the app's task.
        NotificationWork.scheduleRestart(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        container.realtime.setServiceActive(false)
        // Cancelling the scope ends the event collection started in onCreate.
        scope.cancel()
        super.onDestroy()
    }

    private fun notifyMessage(event: RealtimeEvent.NewMessage) {
        val body = event.message.previewText()
        MessageNotifications.postMessage(this, event.convId, event.senderName, body, event.cardTitle)
        // Runs after posting, recording the conversation and message id with NotificationWork.
        NotificationWork.markNotified(this, event.convId, event.message.id)
    }

    private fun notifyComment(event: RealtimeEvent.NewComment) {
        // Blank or missing nickname and content fall back to fixed placeholder text.
        val who = event.comment.nickname?.takeIf { it.isNotBlank() } ?: "有人"
        val text = event.comment.content?.takeIf { it.isNotBlank() } ?: "[图片]"
        MessageNotifications.postActivity(
            this,
            event.comment.id,
            "新评论",
            "$who：$text",
            event.cardTitle?.takeIf { it.isNotBlank() }?.let { "来自「$it」" },
            "received-comments",
        )
    }

    private fun notifyInterest(event: RealtimeEvent.NewInterest) {
        val who = event.interest.nickname?.takeIf { it.isNotBlank() } ?: "有人"
        val cardTitle = event.interest.cardTitle?.takeIf { it.isNotBlank() }
        // With a card title the text names the card; without one, generic wording is used.
        val text = cardTitle
            ?.let { "$who 想加入「$it」" }
            ?: "$who 对你的需求表达了意向"
        MessageNotifications.postActivity(
            this,
            event.interest.id,
            "新的意向",
            text,
            event.interest.note?.takeIf { it.isNotBlank() }?.let { "「$it」" },
            "received-interests",
        )
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_OPEN_TARGET = "open_target"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RealtimeService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimeService::class.java))
        }
    }
}
