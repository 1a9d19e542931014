/*
 * Renders one card's detail page: a header with the card's fields and a single action, the
 * author's received interests, a flattened comment thread, and a pinned input bar for new comments
 * with images. All loaded data lives in a CardDetailViewModel held under a key built from the card
 * id. The screen keeps its own remembered state for the reply target, the comment awaiting delete
 * confirmation, the image viewer, the draft text and images, and which sheet or dialog is open.
 * Several of those holders are passed whole into helper objects such as CardDetailCommentContent
 * and SubmitCommentAction, so their writes recompose this screen. Effects show and clear notices,
 * report card changes to the caller, and call the view model on every resume.
 */
package com.pelvotra.app.ui.card

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvotra.app.data.AppContainer
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.AppMessenger
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Comment
import com.pelvotra.app.data.Interest
import com.pelvotra.app.data.cardStatusLabel
import com.pelvotra.app.data.interestStatusLabel
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.data.whenLabel
import com.pelvotra.app.rememberVM
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.FieldLabel
import com.pelvotra.app.ui.components.ImageGrid
import com.pelvotra.app.ui.components.ImageViewer
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.ReportSheet
import com.pelvotra.app.ui.components.SceneChip
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.components.Segmented
import com.pelvotra.app.ui.components.UploadedImage
import com.pelvotra.app.ui.components.UploadedImageGrid
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Danger
import com.pelvotra.app.ui.theme.DangerSurface
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SoftBackground
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText
import kotlinx.coroutines.launch

/**
 * 需求详情页：卡片信息、作者收到的意向、评论区与评论输入栏。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardDetailScreen(
    container: AppContainer,
    cardId: Long,
    loggedIn: Boolean,
    currentUserId: Long?,
    onBack: () -> Unit,
    onRequireLogin: () -> Unit,
    onOpenUser: (Long) -> Unit,
    onOpenChat: (convId: Long, title: String?, cardTitle: String?, cardId: Long) -> Unit,
    onOpenFeedback: () -> Unit,
    onCardChanged: () -> Unit,
    onDeleted: () -> Unit,
) {
    // The key embeds cardId, so a different card gets its own view model instead of this one's
    // state.
    val vm = rememberVM(key = "card-$cardId") { CardDetailViewModel(container.api, container.realtime, cardId) }
    // The State object itself is kept, not only its value, because InterestRowContent receives it
    // and reads actionLoading while it composes each row.
    val stateHolder = vm.state.collectAsState()
    val state = stateHolder.value
    // Shared limits such as commentImageMax are observed here, so the picker cap and the add-image
    // button follow the current config.
    val config by AppLimits.state.collectAsState()
    val scope = rememberCoroutineScope()

    // These stay as MutableState holders rather than delegated vars because they are handed to
    // CardDetailCommentContent, ShowViewerAction and SubmitCommentAction, which read and write
    // them directly.
    val replyTo = remember { mutableStateOf<Comment?>(null) }
    val commentDeleteTarget = remember { mutableStateOf<Comment?>(null) }
    val viewerImages = remember { mutableStateOf<List<String>?>(null) }
    val viewerIndex = remember { mutableStateOf(0) }
    val commentText = remember { mutableStateOf("") }
    val commentImages = remember { mutableStateOf<List<UploadedImage>>(emptyList()) }
    val commentUploading = remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var manageOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Non-null only while the save dialog for a comment-mode change is showing; it holds the mode
    // picked in the manage sheet.
    var pendingMode by remember { mutableStateOf<String?>(null) }

    // Each ON_RESUME event, such as coming back from chat or feedback, calls vm.onResume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }

    // 通知提示后清掉；动作错误已由 toUiError 提示，被拒绝的内容留着横幅给「去反馈」。
    LaunchedEffect(state.notice, state.error) {
        // Reading notice into a local lets the smart cast hold for the show call.
        val notice = state.notice
        if (notice != null) {
            AppMessenger.show(notice)
            vm.clearNotice()
        } else if (state.error != null && state.card != null && !state.rejected) {
            // Errors are cleared here only after a card has loaded. With no card, the error feeds
            // ErrorState below. With rejected set, it stays for the banner and its feedback
            // button.
            vm.clearNotice()
        }
    }

    // 状态、评论区设置或已同意人数变了（暂停/恢复/结束/评论区/同意），通知外层刷新「我的需求」。
    val changeMark = state.card?.let { Triple(it.status, it.commentMode, it.acceptedCount) }
    // Holds the mark from the previous effect run. It starts with whatever mark exists at first
    // composition, which is null while the card is still loading.
    val lastMark = remember { mutableStateOf(changeMark) }
    LaunchedEffect(changeMark) {
        // A null previous mark means nothing was recorded yet, so the first loaded card does not
        // count as a change. Example: a mark of (1, "public", 0) becoming (2, "public", 0) after a
        // pause triggers onCardChanged. A card that goes back to null also differs from the stored
        // mark and triggers it.
        if (lastMark.value != null && changeMark != lastMark.value) onCardChanged()
        lastMark.value = changeMark
    }

    // Only the remaining slots are filled. With commentImageMax 9, 7 images already picked and 4
    // chosen, limit is 2 and the first two URIs are appended. coerceAtLeast(0) keeps take from
    // receiving a negative count, which it rejects. Each new entry has no remote fields yet, only
    // a local URI and a nanoTime key.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val limit = config.commentImageMax - commentImages.value.size
        commentImages.value = commentImages.value +
            uris.take(limit.coerceAtLeast(0)).map { UploadedImage(null, null, key = System.nanoTime(), localUri = it) }
    }

    // Copied to a local so the null check below smart-casts it inside the lambdas.
    val card = state.card
    Column(Modifier.fillMaxSize().background(Background).imePadding()) {
        Box(Modifier.fillMaxWidth()) {
            AppTopBar("需求详情", onBack)
            Row(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Logged-out users get a login button. The overflow menu appears only when logged
                // in and once a card has loaded.
                if (!loggedIn) {
                    TextButton(onClick = onRequireLogin, content = CardDetailScreenComposables.loginButtonText)
                } else if (card != null) {
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = CardDetailScreenComposables.moreIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The menu has exactly one entry: manage for the owner, report for
                            // anyone else.
                            if (card.mine) {
                                DropdownMenuItem(
                                    text = CardDetailScreenComposables.manageRequestText,
                                    onClick = { menuOpen = false; manageOpen = true },
                                )
                            } else {
                                DropdownMenuItem(
                                    text = CardDetailScreenComposables.reportText,
                                    onClick = { menuOpen = false; reportOpen = true },
                                )
                            }
                        }
                    }
                }
            }
        }
        when {
            // While loading is set, the whole body is replaced, even if an earlier card is in
            // state.
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = TertiaryText, fontSize = 13.sp)
            }
            // With no card, the error text (or an empty string) is shown with a retry that calls
            // vm.load.
            card == null -> ErrorState(state.error.orEmpty()) { vm.load() }
            else -> {
                // The rejected banner needs both the rejected flag and an error message. Its
                // button calls clearNotice before opening feedback.
                if (state.rejected && state.error != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = pagePadding, vertical = 6.dp)
                            .clip(RoundedCornerShape(10.dp)).background(DangerSurface).padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(state.error, color = Danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = { vm.clearNotice(); onOpenFeedback() },
                            content = CardDetailScreenComposables.feedbackButtonText,
                        )
                    }
                }
                // Recomputed only when the comments list changes; each entry pairs a comment with
                // its nesting depth.
                val flatComments = remember(state.comments) { flattenComments(state.comments, 0) }
                val showViewer = remember { ShowViewerAction(viewerImages, viewerIndex) }
                // Keyed on vm so the join callback is rebuilt only if the view model changes.
                val onJoin = remember(vm) { JoinAction(vm) }
                // Adapts a nullable conversation id to onOpenChat, which needs a non-null one;
                // calls with a null id do nothing.
                val openChat: (Long?, String?, String?, Long) -> Unit = { convId, title, cardTitle, id ->
                    convId?.let { onOpenChat(it, title, cardTitle, id) }
                }
                // Rebuilt on every composition with the current interests and card; loading state
                // is read later through stateHolder.
                val interestRow = InterestRowContent(state.interests, vm, openChat, card, stateHolder)
                val commentContent = CardDetailCommentContent(
                    flatComments, loggedIn, currentUserId, card, onRequireLogin, onOpenUser,
                    replyTo, commentDeleteTarget, viewerImages, viewerIndex,
                )
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                ) {
                    // The fixed key "card" keeps the header's item identity stable while the
                    // sections below change.
                    item(key = "card") {
                        // A logged-out tap on join goes to onRequireLogin instead. The author's
                        // name is passed as the chat title.
                        CardHeader(
                            card = card,
                            loggedIn = loggedIn,
                            actionLoading = state.actionLoading,
                            onOpenUser = onOpenUser,
                            onImageClick = { showViewer(card.images.orEmpty(), it) },
                            onJoin = if (loggedIn) onJoin else onRequireLogin,
                            onOpenChat = { convId -> onOpenChat(convId, card.authorName, card.title, card.id) },
                        )
                    }
                    // The interests section, with its count, is built only for the card's owner.
                    if (card.mine) {
                        item { SectionTitle("收到的意向 ${state.interests.size}") }
                        if (state.interests.isEmpty()) {
                            item(content = CardDetailScreenComposables.emptyInterestsText)
                        } else {
                            // Interest keys use the "interest-" prefix and comment keys use
                            // "comment-", so equal numeric ids from the two lists cannot collide
                            // in one LazyColumn.
                            items(
                                state.interests.size,
                                key = ItemKeyAt({ "interest-" + (it as Interest).id }, state.interests),
                                contentType = ItemContentTypeAt(DefaultContentType, state.interests),
                            ) { interestRow(this, it) }
                        }
                    }
                    item { SectionTitle("评论 ${card.commentCount}") }
                    if (flatComments.isEmpty()) {
                        item(content = CardDetailScreenComposables.emptyCommentText)
                    } else {
                        // Items are (Comment, depth) pairs, so the key lambda reads the comment
                        // from first.
                        items(
                            flatComments.size,
                            key = CardDetailItemKey({ "comment-" + ((it as Pair<*, *>).first as Comment).id }, flatComments),
                            contentType = CardDetailItemContentType(DefaultContentType, flatComments),
                        ) { commentContent(this, it) }
                    }
                    // A trailing spacer item sits after the last comment.
                    item(content = CardDetailScreenComposables.commentSpacer)
                }
                // The input bar sits outside the LazyColumn, which takes the remaining weight, so
                // it stays pinned; imePadding on the root column lifts it above the keyboard.
                Column(Modifier.fillMaxWidth().background(SurfaceWhite).padding(horizontal = 12.dp, vertical = 8.dp)) {
                    when {
                        // A closed comment area wins over everything else, so even logged-in users
                        // only see the notice. Logged-out users get a placeholder that asks them
                        // to log in.
                        card.commentMode == "closed" -> Text(
                            "评论区已关闭",
                            color = TertiaryText,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        )
                        !loggedIn -> Box(
                            Modifier.fillMaxWidth().clip(CircleShape).background(SoftBackground)
                                .clickable(onClick = onRequireLogin).padding(horizontal = 16.dp, vertical = 12.dp),
                        ) { CardDetailScreenComposables.commentPlaceholder() }
                        else -> {
                            // Shown while a reply target is set by the comment rows; cancel clears
                            // it so the next comment is top-level.
                            replyTo.value?.let { target ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "回复 @${target.nickname.orEmpty()}",
                                        color = SecondaryText,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                                    )
                                    TextButton(onClick = { replyTo.value = null }, content = CardDetailScreenComposables.cancelButtonText)
                                }
                            }
                            // The grid appears only after at least one image is picked; removing
                            // an image drops the entry at that index.
                            if (commentImages.value.isNotEmpty()) {
                                UploadedImageGrid(
                                    commentImages.value,
                                    config.commentImageMax,
                                    { launcher.launch("image/*") },
                                ) { index -> commentImages.value = commentImages.value.filterIndexed { i, _ -> i != index } }
                                Spacer(Modifier.height(8.dp))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Adding is blocked at the image cap and while a submit is
                                // uploading.
                                IconButton(
                                    onClick = { launcher.launch("image/*") },
                                    enabled = commentImages.value.size < config.commentImageMax && !commentUploading.value,
                                    content = CardDetailScreenComposables.addImageIcon,
                                )
                                OutlinedTextField(
                                    value = commentText.value,
                                    onValueChange = { commentText.value = it },
                                    modifier = Modifier.weight(1f),
                                    textStyle = TextStyle(color = Ink, fontSize = 14.sp),
                                    placeholder = CardDetailScreenComposables.commentPlaceholder,
                                    maxLines = 4,
                                    shape = RoundedCornerShape(20.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedContainerColor = SoftBackground,
                                        unfocusedContainerColor = SoftBackground,
                                        focusedBorderColor = Color.Transparent,
                                        unfocusedBorderColor = Color.Transparent,
                                    ),
                                )
                                Spacer(Modifier.width(8.dp))
                                // Send needs non-blank text or at least one image; loading follows
                                // commentUploading.
                                PrimaryButton(
                                    "发送",
                                    enabled = commentText.value.isNotBlank() || commentImages.value.isNotEmpty(),
                                    loading = commentUploading.value,
                                ) {
                                    // A new action object is built per tap from the current
                                    // holders and runs in the screen's coroutine scope, so leaving
                                    // the screen cancels it.
                                    val submit = SubmitCommentAction(
                                        container.repository, vm, commentUploading, commentImages, commentText, replyTo, scope,
                                    )
                                    scope.launch { submit.run() }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The overlays below are composed after the main column and need a loaded card, except the
    // confirms, which are opened only from it.
    if (manageOpen && card != null) {
        ModalBottomSheet(onDismissRequest = { manageOpen = false }, containerColor = SurfaceWhite) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 28.dp)) {
                Text("管理这条需求", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(cardStatusLabel(card.status, card.statusLabel), color = SecondaryText, fontSize = 13.sp)
                // Status 1 offers hide (vm.pause) and status 2 offers restore (vm.resume), and
                // both offer end (vm.close). Other statuses show only the label.
                if (card.status == 1 || card.status == 2) {
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (card.status == 1) {
                            // Each button closes the sheet before calling the view model; all are
                            // disabled while an action is loading.
                            SecondaryButton("隐藏", Modifier.weight(1f), enabled = !state.actionLoading) { manageOpen = false; vm.pause() }
                        } else {
                            SecondaryButton("恢复", Modifier.weight(1f), enabled = !state.actionLoading) { manageOpen = false; vm.resume() }
                        }
                        SecondaryButton("结束", Modifier.weight(1f), enabled = !state.actionLoading) { manageOpen = false; vm.close() }
                    }
                }
                Spacer(Modifier.height(18.dp))
                FieldLabel("评论区")
                Spacer(Modifier.height(8.dp))
                // A null commentMode is treated as "public".
                val currentMode = card.commentMode ?: "public"
                // Picking the current mode does nothing. A different mode closes the sheet and
                // opens the save dialog, and vm.setCommentMode runs only on save.
                Segmented(listOf("public" to "公开", "hidden" to "不公开", "closed" to "关闭"), currentMode) {
                    if (it != currentMode) { manageOpen = false; pendingMode = it }
                }
                Spacer(Modifier.height(18.dp))
                TextButton(
                    onClick = { manageOpen = false; confirmDelete = true },
                    content = CardDetailScreenComposables.deleteButtonText,
                )
            }
        }
    }

    // Reports go through ReportSheet with the target type "card" and this card's id.
    if (reportOpen && card != null) {
        ReportSheet(
            container.api,
            container.repository,
            "card",
            card.id,
            onDismiss = { reportOpen = false },
            onSubmitted = { AppMessenger.show("举报已提交") },
        )
    }

    // Deletion runs only after confirmation; vm.delete receives onDeleted.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(onDeleted) }, content = CardDetailScreenComposables.deleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = CardDetailScreenComposables.cancelDialogButton)
            },
            title = CardDetailScreenComposables.deleteDemandTitle,
            text = CardDetailScreenComposables.deleteDemandMessage,
        )
    }

    // The chosen mode is captured here so the save button applies exactly the mode shown when the
    // dialog opened.
    pendingMode?.let { mode ->
        AlertDialog(
            onDismissRequest = { pendingMode = null },
            confirmButton = {
                TextButton(onClick = { pendingMode = null; vm.setCommentMode(mode) }, content = CardDetailScreenComposables.saveButtonText)
            },
            dismissButton = {
                TextButton(onClick = { pendingMode = null }, content = CardDetailScreenComposables.cancelSettingsButton)
            },
            title = CardDetailScreenComposables.saveSettingsTitle,
        )
    }

    // The target is captured before the holder is cleared, so the delete still uses its id.
    commentDeleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { commentDeleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = { commentDeleteTarget.value = null; vm.deleteComment(target.id) },
                    content = CardDetailScreenComposables.deleteCommentButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { commentDeleteTarget.value = null }, content = CardDetailScreenComposables.cancelCommentButton)
            },
            title = CardDetailScreenComposables.deleteCommentTitle,
            text = CardDetailScreenComposables.deleteCommentMessage,
        )
    }

    // The viewer is open whenever an image list is set; dismissing resets it to null, and the
    // start index comes from viewerIndex.
    viewerImages.value?.let { images ->
        ImageViewer(images, viewerIndex.value) { viewerImages.value = null }
    }
}

// Replies follow their parent, one level deeper.
private fun flattenComments(list: List<Comment>, depth: Int): List<Pair<Comment, Int>> =
    list.flatMap { listOf(it to depth) + flattenComments(it.children.orEmpty(), depth + 1) }

/**
 * A bold heading used for the interests and comments sections, with extra space above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        color = Ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/**
 * Draws the card's body and, for non-owners, one bottom action chosen by priority: chat for an
 * accepted interest with a conversation, then a disabled interest-status button, then a disabled
 * card-status button when status is not 1, else join. Example: interestExpressed with
 * interestStatus 1 but no conversation id falls to the disabled status button. The join button
 * shows loading only for logged-in users.
 */
@Composable
private fun CardHeader(
    card: Card,
    loggedIn: Boolean,
    actionLoading: Boolean,
    onOpenUser: (Long) -> Unit,
    onImageClick: (Int) -> Unit,
    onJoin: () -> Unit,
    onOpenChat: (Long) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(SurfaceWhite).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SceneChip(card.scene)
            Spacer(Modifier.width(6.dp))
            Text(cardStatusLabel(card.status, card.statusLabel), color = SecondaryText, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(relativeTime(card.createdAt), color = TertiaryText, fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text(card.title.orEmpty(), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (!card.description.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(card.description, color = SecondaryText, fontSize = 14.sp, lineHeight = 21.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Explicit whenText wins. Otherwise the label derived from whenType is used, and if both
        // are blank the time row is omitted.
        val whenText = card.whenText?.takeIf { it.isNotBlank() } ?: whenLabel(card.whenType).takeIf { it.isNotBlank() }
        whenText?.let { MetaLine("时间", it) }
        card.placeName?.takeIf { it.isNotBlank() }?.let { MetaLine("地点", it) }
        // Always shown, for example "2/5 人" for 2 accepted of 5.
        MetaLine("人数", "${card.acceptedCount}/${card.headcount} 人")
        // Shown only when a reward is set. A non-blank payNote is joined after it with " · ", as
        // in "30 元 · 现结".
        card.reward?.let { reward ->
            MetaLine("报酬", listOfNotNull("$reward 元", card.payNote?.takeIf { it.isNotBlank() }).joinToString(" · "))
        }
        val tags = card.tags.orEmpty()
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tags.forEach { tag ->
                    Text(
                        "#$tag",
                        color = SecondaryText,
                        fontSize = 11.sp,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(SoftBackground)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
        val images = card.images.orEmpty()
        if (images.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            ImageGrid(images, onClick = onImageClick)
        }
        Spacer(Modifier.height(14.dp))
        val authorId = card.authorId
        // A null or blank author name is shown as 匿名.
        val authorName = card.authorName?.takeIf { it.isNotBlank() } ?: "匿名"
        // The author row is clickable only when an author id exists; otherwise the avatar gets 0L.
        Row(
            if (authorId != null) Modifier.clip(CircleShape).clickable { onOpenUser(authorId) } else Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarBlock(authorId ?: 0L, authorName, card.authorAvatar, 30.dp)
            Spacer(Modifier.width(8.dp))
            Text(authorName, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        // Owners see no action button.
        if (!card.mine) {
            Spacer(Modifier.height(14.dp))
            val conversationId = card.interestConversationId
            when {
                card.interestExpressed && card.interestStatus == 1 && conversationId != null ->
                    PrimaryButton("去聊天", Modifier.fillMaxWidth()) { onOpenChat(conversationId) }
                card.interestExpressed ->
                    SecondaryButton(interestStatusLabel(card.interestStatus ?: 0), Modifier.fillMaxWidth(), enabled = false) {}
                card.status != 1 ->
                    SecondaryButton(cardStatusLabel(card.status, card.statusLabel), Modifier.fillMaxWidth(), enabled = false) {}
                else -> PrimaryButton("加入", Modifier.fillMaxWidth(), loading = loggedIn && actionLoading, onClick = onJoin)
            }
        }
    }
}

@Composable
private fun MetaLine(label: String, value: String) {
    // The label column has a fixed 44dp width so values line up across rows.
    Row(Modifier.padding(vertical = 3.dp)) {
        Text(label, color = TertiaryText, fontSize = 13.sp, modifier = Modifier.width(44.dp))
        Text(value, color = Ink, fontSize = 13.sp)
    }
}

/**
 * Draws one comment. Indentation is 28dp per depth level, capped at two levels, so depth 3 is
 * indented 56dp like depth 2. Replies get a 28dp avatar instead of 34dp. Tapping the avatar or
 * name calls onOpenUser. The delete button appears only when canDelete is true.
 */
@Composable
internal fun CommentItem(
    comment: Comment,
    depth: Int,
    canDelete: Boolean,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onOpenUser: () -> Unit,
    onImageClick: (List<String>, Int) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = (28 * minOf(depth, 2)).dp, top = 10.dp)) {
        AvatarBlock(comment.userId, comment.nickname, comment.avatar, if (depth > 0) 28.dp else 34.dp, Modifier.clickable(onClick = onOpenUser))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    comment.nickname.orEmpty(),
                    color = Ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.clickable(onClick = onOpenUser),
                )
                // The reply-to label appears only with a non-blank nickname.
                if (!comment.replyToNickname.isNullOrBlank()) {
                    Spacer(Modifier.width(5.dp))
                    Text("回复 @${comment.replyToNickname}", color = SecondaryText, fontSize = 12.sp, maxLines = 1)
                }
            }
            if (!comment.content.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(comment.content, color = Ink, fontSize = 14.sp, lineHeight = 21.sp)
            }
            // The full URL list goes to onImageClick with the tapped index, so the viewer can
            // start at that image.
            val urls = comment.images.orEmpty().map { it.url }
            if (urls.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                ImageGrid(urls, compact = true, onClick = { onImageClick(urls, it) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(relativeTime(comment.createdAt), color = TertiaryText, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onReply, content = CardDetailScreenComposables.replyButtonText)
                if (canDelete) {
                    TextButton(onClick = onDelete, content = CardDetailScreenComposables.commentDeleteText)
                }
            }
        }
    }
}

/**
 * Draws one received interest with avatar, name, optional quoted note and time. Every row gets the
 * same actionLoading flag, so while any action runs, all answer buttons are disabled.
 */
@Composable
internal fun InterestRow(
    interest: Interest,
    actionLoading: Boolean,
    onAccept: () -> Unit,
    onIgnore: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarBlock(interest.userId, interest.nickname, interest.avatar, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                interest.nickname.orEmpty(),
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!interest.note.isNullOrBlank()) {
                Text("「${interest.note}」", color = SecondaryText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(relativeTime(interest.createdAt), color = TertiaryText, fontSize = 11.sp)
        }
        // Only a pending interest (status 0) can be answered.
        if (interest.status == 0) {
            SecondaryButton("忽略", enabled = !actionLoading, onClick = onIgnore)
            Spacer(Modifier.width(8.dp))
            PrimaryButton("同意", enabled = !actionLoading, onClick = onAccept)
        } else {
            Text(interestStatusLabel(interest.status), color = SecondaryText, fontSize = 12.sp)
        }
    }
}
