/*
 * Shows app-wide notices as one card that slides down from under the status bar. AppNoticeHost
 * collects AppMessenger.events into a single notice state, so each new event replaces the one on
 * screen rather than queueing behind it. A second effect, keyed on the notice id, clears the
 * notice after 4200 ms. Tapping the card clears it and passes its action, if there is one, to
 * onAction. NoticeCard picks a tint, container color and icon from the notice kind through
 * CardColor, then lays out the icon, the title, the message and a trailing label.
 */
package com.pelvotra.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvotra.app.data.AppMessenger
import com.pelvotra.app.data.AppNotice
import com.pelvotra.app.data.AppNoticeAction
import com.pelvotra.app.data.AppNoticeKind
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.accentSoft
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.dangerSurface
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText
import com.pelvotra.app.ui.theme.warningSurface

import kotlinx.coroutines.delay

/**
 * Curve shared by the enter and exit slides; its first control point has y = 1, so motion is fast
 * at the start and eases into the end position.
 */
private val NoticeEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

@Composable
fun AppNoticeHost(
    modifier: Modifier = Modifier,
    onAction: (AppNoticeAction) -> Unit = {}
) {
    // The only notice the host keeps; null hides the card, and a newer event overwrites it without
    // queueing.
    var notice by remember { mutableStateOf<AppNotice?>(null) }

    // Keyed on Unit, so collection starts once when the host enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        AppMessenger.events.collect { notice = it }
    }

    // Auto-dismiss after a delay unless a newer notice has replaced this one.
    LaunchedEffect(notice?.id) {
        // With no notice there is nothing to time.
        val current = notice ?: return@LaunchedEffect
        delay(4200)
        // Example: notice id 1 appears at t=0 and id 2 at t=3000; the key change cancels the first
        // timer, so id 2 stays until t=7200. The id check makes the clear remove only the notice
        // that this timer started for.
        if (notice?.id == current.id) {
            notice = null
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        AnimatedVisibility(
            visible = notice != null,
            enter = slideInVertically(
                animationSpec = tween(220, easing = NoticeEasing),
                initialOffsetY = { -it }
            ) + fadeIn(animationSpec = tween(160)),
            exit = slideOutVertically(
                animationSpec = tween(180, easing = NoticeEasing),
                targetOffsetY = { -it }
            ) + fadeOut(animationSpec = tween(140))
        ) {
            // Reads the state again inside the animated content and draws nothing while it is
            // null.
            val current = notice ?: return@AnimatedVisibility
            // Rebuilt only when the notice or the callback changes. It hides the card before
            // running the action; a notice without an action is just dismissed.
            val clickAction: () -> Unit = remember(current, onAction) {
                {
                    notice = null
                    current.action?.let(onAction)
                }
            }
            NoticeCard(
                notice = current,
                onClick = clickAction
            )
        }
    }
}

@Composable
private fun NoticeCard(notice: AppNotice, onClick: () -> Unit) {
    // Used as a value, this when must cover every kind, so a new kind needs its own branch here.
    val colors = when (notice.kind) {
        AppNoticeKind.ERROR -> CardColor(danger, dangerSurface, Icons.Outlined.ErrorOutline)
        AppNoticeKind.MESSAGE -> CardColor(accentDeep, accentSoft, Icons.Outlined.ChatBubbleOutline)
        // INFO takes its tint from a literal color rather than a theme value.
        AppNoticeKind.INFO -> CardColor(Color(0xFFB7791F), warningSurface, Icons.Outlined.NotificationsNone)
    }
    // The whole surface takes the click, so a tap anywhere on the card does what the trailing
    // label suggests.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = surfaceWhite,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, line)
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.container),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = colors.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.tint
                )
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column the leftover width, which keeps the trailing label at
            // a fixed size.
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank title is skipped together with its 2 dp spacer, so the message
                // moves up.
                notice.title?.takeIf { it.isNotBlank() }?.let { title ->
                    Text(
                        text = title,
                        color = tertiaryText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(2.dp))
                }
                // The message is capped at four lines so a long notice can't push the card far
                // down the screen.
                Text(
                    text = notice.message,
                    color = ink,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    maxLines = 4
                )
            }
            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .height(34.dp)
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label depends only on whether an action exists; both labels trigger the same
                // card click.
                if (notice.action != null) {
                    Text(
                        text = "查看",
                        color = accentDeep,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                } else {
                    Text(
                        text = "×",
                        color = secondaryText,
                        fontSize = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * Per-kind visuals chosen in NoticeCard: tint colors the icon, and container fills the rounded box
 * behind it.
 */
private data class CardColor(
    val tint: Color,
    val container: Color,
    val icon: ImageVector
)
