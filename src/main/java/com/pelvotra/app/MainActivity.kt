/*
 * Hosts the Compose UI and turns launch intents into pending navigation. On first creation and on
 * every later intent, handleIntent copies a positive conversation id and a non-blank open target
 * from the extras into the shared container's pendingConversation and pendingTarget, then removes
 * those extras. AppRoot is given that same container.
 */
package com.pelvotra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pelvotra.app.data.RealtimeService
import com.pelvotra.app.ui.AppRoot
import com.pelvotra.app.ui.theme.PelvotraTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as PelvotraApplication).container
        handleIntent(intent)
        setContent {
            PelvotraTheme { AppRoot(container) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val container = (application as PelvotraApplication).container
        // A missing extra reads as 0, so only ids above 0 count.
        val openId = intent?.getLongExtra(RealtimeService.EXTRA_CONVERSATION_ID, 0L) ?: 0L
        if (openId > 0L) {
            container.pendingConversation.value = openId
            // Removing the extra means a later call with this same Intent object does not set the
            // id again.
            intent?.removeExtra(RealtimeService.EXTRA_CONVERSATION_ID)
        }
        val openTarget = intent?.getStringExtra(RealtimeService.EXTRA_OPEN_TARGET)
        if (!openTarget.isNullOrBlank()) {
            container.pendingTarget.value = openTarget
            intent?.removeExtra(RealtimeService.EXTRA_OPEN_TARGET)
        }
    }
}
