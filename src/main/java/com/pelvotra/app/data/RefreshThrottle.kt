/*
 * Rate-limits refreshes using the monotonic boot clock, with the timestamp guarded by the instance
 * lock.
 */
package com.pelvotra.app.data

import android.os.SystemClock

/** Grants at most one acquire per interval. */
class RefreshThrottle(private val intervalMs: Long = 3_000L) {
    private var lastAt = 0L

    fun tryAcquire(): Boolean = synchronized(this) {
        val now = SystemClock.elapsedRealtime()
        // A grant at 10000 ms blocks further calls until 13000 ms.
        if (now - lastAt < intervalMs) return@synchronized false
        lastAt = now
        true
    }
}
