/*
 * Schedules the periodic fallback check and a delayed one-time realtime restart under fixed
 * WorkManager unique-work names. It also keeps, in its own private preferences file, the latest
 * msgId already notified for each conversation. NotificationFallbackWorker reads notifiedId before
 * posting and calls markNotified afterwards, so both depend on the same key format.
 */
package com.pelvotra.app.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * 周期通知兜底与延迟重启的 WorkManager 调度，以及各会话已通知 msgId 的记录。
 */
object NotificationWork {

    private const val PERIODIC_NAME = "pelvotra_notification_fallback"
    private const val RESTART_NAME = "pelvotra_realtime_restart"
    private const val PREFS = "pelvotra_notified"
    /**
     * Keys are this prefix plus the conversation id, e.g. conversation 7 is stored under last_7.
     */
    private const val KEY_PREFIX = "last_"

    /** 入队周期兜底任务（15 分钟一次，KEEP 不重复入队）。 */
    fun schedule(context: Context) {
        // Fifteen minutes is the shortest period WorkManager allows for periodic work, and the
        // network constraint keeps the check from running offline.
        val work = PeriodicWorkRequest.Builder(NotificationFallbackWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /** 取消所有调度。 */
    fun cancel(context: Context) {
        // Only the scheduled work is cancelled; stored msgIds stay, so scheduling again later does
        // not re-notify messages that were already notified.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(RESTART_NAME)
    }

    /**
     * 延迟 10 秒入队重启任务；REPLACE 替换同名任务，不会堆积。
     */
    fun scheduleRestart(context: Context) {
        val work = OneTimeWorkRequest.Builder(RealtimeRestartWorker::class.java)
            .setInitialDelay(10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(RESTART_NAME, ExistingWorkPolicy.REPLACE, work)
    }

    /** 记录某会话已通知的最新 msgId。 */
    fun markNotified(context: Context, convId: Long, msgId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_PREFIX + convId, msgId).apply()
    }

    /** 某会话上次已通知到的 msgId。 */
    fun notifiedId(context: Context, convId: Long): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_PREFIX + convId, 0L)
}
