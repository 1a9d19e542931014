/*
 * Shows a modal bottom sheet for filing a report against a target given by `targetType` and
 * `targetId`. The user picks one reason from a fixed list, attaches between
 * `config.reportImageMin` and `config.reportImageMax` images, and may add a note of up to 100
 * characters. Picked images stay as local Uris in composable state until submit. On submit they
 * are uploaded one at a time through the repository, and the returned media ids go into the
 * `CreateReportRequest` sent through the api. If any step throws, already uploaded ids are deleted
 * and a friendly error is shown; `onSubmitted` then `onDismiss` run only after the report call
 * returns.
 */
package com.pelvotra.app.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.CreateReportRequest
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.theme.accent
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.surfaceWhite
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * The chosen label string itself is sent as the report reason, and selection is tracked by string
 * equality, so each label must stay distinct.
 */
private val reasons = listOf(
    "骚扰 / 言语冒犯",
    "广告推广 / 拉群",
    "虚假信息 / 疑似诈骗",
    "索要钱财 / 诱导转账",
    "跑腿报酬纠纷",
    "色情低俗",
    "人身安全威胁",
    "其他",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
    api: ApiService,
    repository: AppRepository,          // 用来上传图片
    targetType: String,
    targetId: Long,
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit,
) {
    // Null means no reason chosen yet, which keeps the submit button disabled.
    var selectedReason by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf("") }
    // Every entry added by the picker has null ids and only a `localUri`, so nothing reaches the
    // server before submit.
    var images by remember { mutableStateOf<List<UploadedImage>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Collected as state, so the count text, grid limit and submit check follow any change to the
    // limits.
    val config by AppLimits.state.collectAsState()
    val scope = rememberCoroutineScope()

    // 选图时只记下本地 Uri，提交时再上传
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val limit = config.reportImageMax - images.size
        // Each picked Uri gets a key from `System.nanoTime()`, giving list items distinct keys
        // even when the same Uri is picked twice.
        uris.take(limit).forEach { uri ->
            images = images + UploadedImage(null, null, key = System.nanoTime(), localUri = uri)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surfaceWhite) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
        ) {
            Text("举报", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("请选择举报原因", color = secondaryText, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // Each row acts as one option of a radio group, and tapping anywhere in the row
            // replaces the previous choice.
            reasons.forEach { reason ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable { selectedReason = reason },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot is outlined and filled with the accent color only for the selected
                    // reason.
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .border(1.dp, if (selectedReason == reason) accent else line, CircleShape)
                            .background(if (selectedReason == reason) accent else Color.Transparent, CircleShape),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(reason, color = ink, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "上传凭证（必填，${config.reportImageMin}–${config.reportImageMax} 张）",
                color = secondaryText,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Removal rebuilds the list without the given index, so the order of the remaining
            // images is kept.
            UploadedImageGrid(images, config.reportImageMax, { launcher.launch("image/*") }) { index ->
                images = images.filterIndexed { i, _ -> i != index }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = detail,
                onValueChange = { detail = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink, fontSize = 14.sp),
                placeholder = { Text("补充说明（可选，最多 100 字）", color = secondaryText, fontSize = 13.sp) },
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = softBackground,
                    unfocusedContainerColor = softBackground,
                    focusedBorderColor = ink,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error ?: "", color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // There is no upper check here because the picker already caps the count at
            // `reportImageMax`.
            val canSubmit = selectedReason != null && images.size >= config.reportImageMin
            PrimaryButton(
                "提交举报",
                Modifier.fillMaxWidth(),
                enabled = canSubmit,
                loading = loading,
                onClick = {
                    selectedReason?.let { reason ->
                        scope.launch {
                            // A previous error is cleared so it doesn't linger during the retry.
                            loading = true; error = null
                            // Holds the ids uploaded so far in this attempt, so a failure can roll
                            // back exactly those.
                            val uploadedIds = mutableListOf<Long>()
                            try {
                                // 提交时上传，用后端返回的 id
                                images.forEach { img ->
                                    val uri = img.localUri ?: return@forEach
                                    // Uploads run in sequence; a throw stops the remaining uploads
                                    // and jumps to the rollback.
                                    val media = repository.uploadImage(uri, purpose = "report")
                                    uploadedIds.add(media.id)
                                }
                                // A note that is empty after trimming is sent as null instead of
                                // an empty string.
                                api.report(CreateReportRequest(targetType, targetId, reason, detail.trim().ifBlank { null }, uploadedIds))
                                // `onSubmitted` runs before `onDismiss`, and both run only once
                                // the report call has succeeded.
                                onSubmitted(); onDismiss()
                            } catch (e: Throwable) {
                                // 失败回滚已上传的孤儿图片（NonCancellable：面板关闭取消了 scope 时也照样删除）
                                uploadedIds.forEach { scope.launch(NonCancellable) { runCatching { repository.deleteMedia(it) } } }
                                // The message shown comes from `friendlyMessage()` on whatever was
                                // thrown, whether from an upload or from the report call.
                                error = e.friendlyMessage()
                            }
                            // Reached after both the success and failure paths, so the button
                            // leaves its loading state either way.
                            loading = false
                        }
                    }
                },
            )
        }
    }
}
