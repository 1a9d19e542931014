/*
 * Keeps one coroutine job and the elapsed-realtime time of the last successful load for a page.
 * launch never marks success, so the loading block must call markLoaded itself, or isStale stays
 * true.
 */
package com.pelvotra.app.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 页面级加载闸门：同一时刻只放行一个请求，并为数据记录新鲜度。
 *
 * - [launch] 自带在途互斥。
 * - [shouldRefreshOnResume] / [isStale] 按数据新鲜度决定是否自动刷新。
 */
class LoadGate(private val freshMillis: Long) {

    private var lastLoadedAt: Long = 0
    private var job: Job? = null
    /**
     * Starts true, so only the first resume after construction is skipped.
     */
    private var skipNextResume = true

    /** 当前是否已有请求在途。 */
    val inFlight: Boolean get() = job?.isActive == true

    /** 标记一次成功加载，重置新鲜度计时。 */
    fun markLoaded() {
        // The clock is monotonic since boot, so wall-clock changes don't affect freshness; 0 is
        // reserved to mean never loaded.
        lastLoadedAt = SystemClock.elapsedRealtime()
    }

    /** 是否已超过新鲜度窗口，需要重新拉取。 */
    fun isStale(): Boolean =
        lastLoadedAt == 0L || SystemClock.elapsedRealtime() - lastLoadedAt > freshMillis

    /** 距离上次加载已过去的毫秒数（从未加载为 [Long.MAX_VALUE]）。 */
    fun ageMillis(): Long =
        if (lastLoadedAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - lastLoadedAt

    /**
     * onResume 是否应自动刷新：放行首次进入，其余按新鲜度决定。
     */
    fun shouldRefreshOnResume(): Boolean {
        // With freshMillis 30,000, the first resume returns false regardless; a later resume 45 s
        // after markLoaded is stale and returns true.
        if (consumeFirstResume()) return false
        return isStale()
    }

    /** 消费一次“跳过后续 resume 刷新”标记。 */
    fun consumeFirstResume(): Boolean {
        if (!skipNextResume) return false
        skipNextResume = false
        return true
    }

    /** 在 [scope] 中启动加载；若已有请求在途则直接忽略。 */
    fun launch(scope: CoroutineScope, block: suspend () -> Unit) {
        // A call made while the job is active is dropped, not queued; once that job completes or
        // is cancelled, the next call goes through.
        if (inFlight) return
        job = scope.launch { block() }
    }
}
