/*
 * On broadcast, resumes background notifications only if the application is PelvotraApplication, a
 * user is logged in and notifications are enabled; it schedules NotificationWork and tries to
 * start RealtimeService, ignoring any exception.
 */
package com.pelvotra.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelvotra.app.PelvotraApplication

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? PelvotraApplication ?: return
        if (!app.container.authStore.isLoggedIn || !NotificationPrefs.enabled(context)) return
        NotificationWork.schedule(context)
        runCatching { RealtimeService.start(context) }
    }
}
