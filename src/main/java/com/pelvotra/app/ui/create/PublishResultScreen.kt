/*
 * Shows the outcome of a card publish by collecting the publisher's state and picking one of five
 * panels from its phase. The screen recomposes each time the state emits a new PublishTask, so the
 * panel follows the publish as it moves through its phases. The panels only render text and
 * forward button taps to the callbacks passed in, so the caller owns all navigation.
 */
package com.pelvotra.app.ui.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvotra.app.data.CardPublisher
import com.pelvotra.app.data.PublishPhase
import com.pelvotra.app.data.PublishTask
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.theme.accent
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.tertiaryText

/** 发布处理结果页。 */
@Composable
fun PublishResultScreen(
    publisher: CardPublisher,
    onOpenCard: (Long) -> Unit,
    onOpenMyCards: () -> Unit,
    onBackToHall: () -> Unit,
    onEditAgain: () -> Unit,
    onOpenFeedback: () -> Unit,
) {
    // collectAsState with no initial value reads the StateFlow's current task right away, so the
    // first frame already shows a phase-specific panel.
    val task by publisher.state.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(background)) {
        // The top bar's back action goes to the hall, the same callback each panel's secondary
        // button uses.
        AppTopBar("发布结果", onBackToHall)
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // UPLOADING and SUBMITTING share the spinner panel. Only FAILED reads the rejected
            // flag, and only PUBLISHED reads cardId.
            when (task.phase) {
                PublishPhase.UPLOADING, PublishPhase.SUBMITTING -> RunningState(task)
                PublishPhase.PUBLISHED -> PublishedState(task.cardId, onOpenCard, onBackToHall)
                PublishPhase.PENDING_REVIEW -> PendingState(task.message, onOpenMyCards, onBackToHall)
                PublishPhase.FAILED -> FailedState(task.message, task.rejected, onEditAgain, onBackToHall, onOpenFeedback)
                PublishPhase.IDLE -> IdleState(onBackToHall)
            }
        }
    }
}

@Composable
private fun RunningState(task: PublishTask) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(modifier = Modifier.size(44.dp), color = accent)
        Spacer(Modifier.height(22.dp))
        Text("正在提交", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // 上传图片阶段显示上传进度，其余情况显示审核提示
        val text = if (task.phase == PublishPhase.UPLOADING && task.total > 0) {
            "正在上传图片 ${task.uploaded + 1}/${task.total}，审核可能需要几十秒"
        } else "正在进行内容审核，审核可能需要几十秒"
        // The upload counter shows uploaded + 1 so that it names the image currently being sent.
        // For example, uploaded = 0 and total = 3 reads 1/3. With total = 0, or in SUBMITTING, the
        // review hint is shown instead.
        Text(text, color = secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))
        // This hint tells the user they may leave. The panel itself offers no button here, so
        // leaving goes through the top bar.
        Text("可以先返回大厅，出结果后会自动提示", color = tertiaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun PublishedState(cardId: Long?, onOpenCard: (Long) -> Unit, onBackToHall: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(58.dp), tint = accent)
        Spacer(Modifier.height(18.dp))
        Text("发布成功", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("你的需求已经出现在大厅，可以等同学来表达了。", color = secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        // cardId can be null even on success. In that case the "view" button and its spacer are
        // skipped, and only the return button remains.
        if (cardId != null) {
            PrimaryButton("查看需求", Modifier.fillMaxWidth(), onClick = { onOpenCard(cardId) })
            Spacer(Modifier.height(10.dp))
        }
        SecondaryButton("返回大厅", Modifier.fillMaxWidth(), onClick = onBackToHall)
    }
}

@Composable
private fun PendingState(message: String?, onOpenMyCards: () -> Unit, onBackToHall: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(58.dp).background(softBackground, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.HourglassEmpty, contentDescription = null, modifier = Modifier.size(32.dp), tint = accent)
        }
        Spacer(Modifier.height(18.dp))
        Text("已提交，等待复核", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // A message from the task replaces the default review text. Null falls back to the
        // built-in sentence.
        Text(
            text = message ?: "内容正在等待人工复核，通过后会出现在大厅。",
            color = secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        PrimaryButton("查看我的需求", Modifier.fillMaxWidth(), onClick = onOpenMyCards)
        Spacer(Modifier.height(10.dp))
        SecondaryButton("返回大厅", Modifier.fillMaxWidth(), onClick = onBackToHall)
    }
}

@Composable
private fun FailedState(
    message: String?,
    rejected: Boolean,
    onEditAgain: () -> Unit,
    onBackToHall: () -> Unit,
    onOpenFeedback: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.ReportProblem, contentDescription = null, modifier = Modifier.size(58.dp), tint = danger)
        Spacer(Modifier.height(18.dp))
        // The rejected flag drives both the title and the primary button. When true, the title
        // says the content failed review and the button opens feedback. When false, the title is a
        // generic failure and the button returns to editing.
        Text(if (rejected) "内容未通过审核" else "发布失败", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // A null message falls back to a generic "try again later" line for both the rejected and
        // non-rejected cases.
        Text(message ?: "请稍后再试", color = secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        PrimaryButton(
            text = if (rejected) "去反馈" else "返回修改",
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (rejected) onOpenFeedback() else onEditAgain() },
        )
        Spacer(Modifier.height(10.dp))
        SecondaryButton("返回大厅", Modifier.fillMaxWidth(), onClick = onBackToHall)
    }
}

@Composable
private fun IdleState(onBackToHall: () -> Unit) {
    // This panel shows when no publish is in progress. Unlike the other panels, its return button
    // is not stretched to full width.
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("没有正在处理的发布", color = secondaryText, fontSize = 16.sp)
        Spacer(Modifier.height(20.dp))
        SecondaryButton("返回大厅", onClick = onBackToHall)
    }
}
