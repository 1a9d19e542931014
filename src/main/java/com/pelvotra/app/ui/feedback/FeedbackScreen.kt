/*
 * Two feedback screens: one where the user writes a message, attaches images and submits it, and
 * one that lists the user's past feedback. On submit, the picked local images are first uploaded
 * through the repository. The returned names are then passed with the text to the submit view
 * model, whose state flow drives the spinner, the error line and the success view. The list screen
 * reloads its view model whenever it resumes, and then picks a loading, error, empty or list view.
 * Each list entry is drawn by a private card, and tapping one of its images opens a full-screen
 * viewer over the screen.
 */
package com.pelvotra.app.ui.feedback

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.Feedback
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.ImageGrid
import com.pelvotra.app.ui.components.ImageViewer
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.UploadedImage
import com.pelvotra.app.ui.components.UploadedImageGrid
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText
import kotlinx.coroutines.launch

/**
 * Text, picked images, a local error and a local submitting flag live in remembered Compose state,
 * so they survive recomposition but are kept apart from the view model's state.
 */
@Composable
fun FeedbackScreen(
    api: ApiService,
    repository: AppRepository,
    onBack: () -> Unit,
    onOpenMyFeedback: () -> Unit,
) {
    // The factory ignores modelClass and always builds the submit view model with the given api,
    // so the unchecked cast holds only because this call asks for exactly that type.
    val viewModel: FeedbackSubmitViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = FeedbackSubmitViewModel(api) as T
        },
    )
    val submitState by viewModel.state.collectAsState()
    // The image limit comes from shared app limits, and this screen recomposes whenever those
    // limits change.
    val config by AppLimits.state.collectAsState()
    val textState = remember { mutableStateOf("") }
    var text by textState
    val imagesState = remember { mutableStateOf(emptyList<UploadedImage>()) }
    var images by imagesState
    val localErrorState = remember { mutableStateOf<String?>(null) }
    var localError by localErrorState
    val localSubmittingState = remember { mutableStateOf(false) }
    var localSubmitting by localSubmittingState
    val scope = rememberCoroutineScope()
    var viewerUrls by remember { mutableStateOf<List<String>?>(null) }
    var viewerIndex by remember { mutableStateOf(0) }

    // Only as many picked images are kept as free slots remain. For example, with a limit of 3 and
    // 1 image already attached, picking 4 adds just the first 2. Each new entry has only a local
    // uri and a nanoTime-based local id.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
            uris.take(config.feedbackImageMax - images.size).forEach { uri ->
                images = images + UploadedImage(null, null, key = System.nanoTime(), localUri = uri)
            }
        }

    Column(Modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState())) {
        AppTopBar("意见反馈", onBack = onBack)
        Column(Modifier.padding(horizontal = pagePadding).padding(bottom = 30.dp)) {
            // Once the view model reports a successful submission, only the confirmation and a
            // link to the user's feedback list are drawn, and return@Column skips the rest of the
            // form.
            if (submitState.submitted) {
                Text("已提交，管理员会人工查看", color = accentDeep, fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                PrimaryButton(text = "查看我的反馈", onClick = onOpenMyFeedback)
                return@Column
            }

            Text(
                text = "如果正常需求、评论或头像被误拦截，请说明情况并上传截图。反馈图片不会再经过机器审核，会直接给管理员看。",
                color = secondaryText,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink, fontSize = 14.sp),
                placeholder = { Text("请描述遇到的问题") },
                minLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = surfaceWhite,
                    unfocusedContainerColor = surfaceWhite,
                    focusedBorderColor = accentDeep,
                    unfocusedBorderColor = line,
                ),
            )
            Text("${text.length}/500", color = tertiaryText, fontSize = 11.sp, modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(16.dp))
            Text("凭证图片（选填，最多 ${config.feedbackImageMax} 张）", color = ink, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Removal works by position, so tapping remove on the second tile drops index 1 and
            // the later images shift down by one.
            UploadedImageGrid(
                items = images,
                maxCount = config.feedbackImageMax,
                onAdd = { picker.launch("image/*") },
                onRemove = { images = images.filterIndexed { i, _ -> i != it } },
            )

            (localError ?: submitState.error)?.let {
                // This runs only when there is an error to show. An upload error set on this
                // screen is shown in place of the view model's error when both exist.
                Spacer(Modifier.height(12.dp))
                Text(it, color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The button stays disabled until the text has at least one non-whitespace character.
            // It shows loading while either the upload here or the view model's submit is running.
            PrimaryButton(
                text = "提交反馈",
                modifier = Modifier.fillMaxWidth(),
                enabled = text.trim().isNotEmpty(),
                loading = submitState.submitting || localSubmitting,
                onClick = {
                    localError = null
                    scope.launch {
                        submitFeedback(repository, viewModel, localSubmittingState, imagesState, textState, scope, localErrorState)
                    }
                },
            )
        }
    }

    // The viewer is drawn after the main column, so it appears on top of the form while viewerUrls
    // is non-null.
    viewerUrls?.let { urls ->
        ImageViewer(images = urls, initialIndex = viewerIndex, onDismiss = { viewerUrls = null })
    }
}

@Composable
fun MyFeedbackScreen(
    api: ApiService,
    onBack: () -> Unit,
    onNewFeedback: () -> Unit,
) {
    // This is the same factory pattern as the submit screen, building the list view model from the
    // api whatever class is requested.
    val viewModel: MyFeedbackViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MyFeedbackViewModel(api) as T
        },
    )
    val state by viewModel.state.collectAsState()
    var viewerUrls by remember { mutableStateOf<List<String>?>(null) }
    var viewerIndex by remember { mutableStateOf(0) }

    // onResume runs on every resume, including the first one and each return from another screen,
    // so the list can refresh after a new feedback is submitted.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onResume()
    }

    Column(Modifier.fillMaxSize().background(background)) {
        AppTopBar("我的反馈", onBack = onBack)
        // The branch order matters. Loading wins first. An error hides the list only when no items
        // are loaded, so a failed refresh over existing items still shows those items.
        when {
            state.loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中…", color = tertiaryText, fontSize = 13.sp)
                }
            }

            state.error != null && state.items.isEmpty() -> {
                // Retry calls load directly, not onResume.
                ErrorState(message = state.error.orEmpty(), onRetry = { viewModel.load() })
            }

            state.items.isEmpty() -> {
                EmptyState("还没有提交过反馈", "被误拦截时可以告诉管理员", "去反馈", onNewFeedback)
            }

            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying rows by feedback id keeps each row's state tied to its entry when the
                    // list changes.
                    items(state.items, key = { it.id }) { feedback ->
                        FeedbackCard(
                            feedback = feedback,
                            onImageClick = { index ->
                                viewerUrls = feedback.images
                                viewerIndex = index
                            },
                        )
                    }
                }
            }
        }
    }

    viewerUrls?.let { urls ->
        ImageViewer(images = urls, initialIndex = viewerIndex, onDismiss = { viewerUrls = null })
    }
}

/**
 * This card shows one feedback entry: its status and age, its text, and, when present, its images
 * and the admin reply.
 */
@Composable
private fun FeedbackCard(feedback: Feedback, onImageClick: (Int) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(surfaceWhite, RoundedCornerShape(18.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only status 0 counts as pending and uses the accent colour. Every other status value
            // is shown as handled.
            Text(
                text = if (feedback.status == 0) "待处理" else "已处理",
                color = if (feedback.status == 0) accentDeep else secondaryText,
                fontSize = 12.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(relativeTime(feedback.createdAt), color = tertiaryText, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(feedback.content ?: "", color = ink, fontSize = 14.sp, lineHeight = 21.sp)
        // The grid and its spacer are skipped when the image list is null or empty; orEmpty below
        // only satisfies the nullable type.
        if (!feedback.images.isNullOrEmpty()) {
            Spacer(Modifier.height(10.dp))
            ImageGrid(images = feedback.images.orEmpty(), onClick = onImageClick)
        }
        // A reply that is null, empty or only whitespace hides the whole reply line.
        if (!feedback.adminReply.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text("管理员回复：${feedback.adminReply}", color = accentDeep, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}
