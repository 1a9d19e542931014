/*
 * Shows one conversation: a top bar with a block menu, an optional strip linking to the related
 * card, a message list that scrolls to the newest message and pages in older ones at the top, and
 * an input bar for text, images and replies. A ChatDetailViewModel held under a key built from the
 * conversation id owns the messages, title and conversation status. The screen keeps the draft
 * text, pending images, reply target, long-pressed message, viewer selection and forward target.
 * Rows are drawn by ChatDetailItemContent, which gets those holders; setting messageMenu opens the
 * message menu, whose choices set the reply target, recall through the view model, or open a
 * forward picker that loads the other conversations. Once the status is not 0, the input bar is
 * replaced by a notice.
 */
package com.pelvotra.app.ui.chat

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvotra.app.data.AppContainer
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.Conversation
import com.pelvotra.app.data.Message
import com.pelvotra.app.data.MessageImage
import com.pelvotra.app.data.parseInstant
import com.pelvotra.app.data.previewText
import com.pelvotra.app.rememberVM
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.ImageGrid
import com.pelvotra.app.ui.components.ImageViewer
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.StatusBanner
import com.pelvotra.app.ui.components.UploadedImage
import com.pelvotra.app.ui.components.UploadedImageGrid
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.accentSoft
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText
import java.time.Duration
import kotlinx.coroutines.launch

/** 与某位同学的对话。 */
@Composable
fun ChatDetailScreen(
    container: AppContainer,
    convId: Long,
    title: String?,
    cardTitle: String?,
    cardId: Long?,
    initialStatus: Int?,
    onBack: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // A null initialStatus is passed as 0; the stored user id goes in alongside the conversation
    // id.
    val vm = rememberVM("chat-$convId") {
        ChatDetailViewModel(
            container.api, container.realtime, container.chatCache, container.authStore.userId, convId, initialStatus ?: 0,
        )
    }
    // The State object is kept so ChatDetailItemContent can read the current state while composing
    // rows.
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    val session by container.authStore.session.collectAsState()
    val config by AppLimits.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val text = remember { mutableStateOf("") }
    val pendingImages = remember { mutableStateOf(emptyList<UploadedImage>()) }
    val replyTo = remember { mutableStateOf<Message?>(null) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    val chatUploading = remember { mutableStateOf(false) }
    val messageMenu = remember { mutableStateOf<Message?>(null) }
    val viewerImages = remember { mutableStateOf(emptyList<MessageImage>()) }
    val viewerIndex = remember { mutableStateOf(0) }
    var forwarding by remember { mutableStateOf<Message?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var reachedEnd by remember { mutableStateOf(false) }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }

    // Picks are capped by the remaining slots. With chatImageMax 9 and 8 pending, choosing 3 adds
    // only the first. Each URI is appended separately with its own nanoTime key.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        uris.take(config.chatImageMax - pendingImages.value.size).forEach { uri ->
            pendingImages.value = pendingImages.value + UploadedImage(null, null, key = System.nanoTime(), localUri = uri)
        }
    }

    val messages = state.messages
    // 新消息到达（或首次加载完）时滚到最底。
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) {
            // reachedEnd is set only after the first jump to the bottom; a fresh list starts at
            // index 0 and would otherwise look "at top" and page in older messages at once.
            listState.scrollToItem(messages.lastIndex)
            reachedEnd = true
        }
    }
    // 滚到顶部时加载更早的消息。
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 } }
    // Older messages load only when all three conditions hold, and the effect reruns whenever any
    // of them changes.
    LaunchedEffect(atTop, reachedEnd, state.hasOlder) {
        if (atTop && reachedEnd && state.hasOlder) vm.loadOlder()
    }

    Column(Modifier.fillMaxSize().background(background).imePadding()) {
        // Tapping the top bar opens the peer's profile when the view model knows the other user's
        // id.
        Box(Modifier.fillMaxWidth().clickable { vm.otherUserId?.let(onOpenUser) }) {
            AppTopBar(state.title ?: title ?: "聊天", onBack)
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多", tint = ink)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Blocking is offered only while the conversation status is 0.
                    DropdownMenuItem(
                        text = { Text("拉黑/屏蔽", color = danger) },
                        enabled = state.conversationStatus == 0,
                        onClick = { showMenu = false; confirmBlock = true },
                    )
                }
            }
        }
        (state.cardTitle ?: cardTitle)?.takeIf { it.isNotBlank() }?.let { t ->
            Text(
                "关于「$t」",
                color = secondaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = cardId != null) { cardId?.let(onOpenCard) }
                    .background(accentSoft)
                    .padding(horizontal = pagePadding, vertical = 8.dp),
            )
        }
        // With messages on screen, an error shows as a banner that clears on tap. With no
        // messages, ErrorState below takes over with a retry.
        if (state.error != null && messages.isNotEmpty()) {
            Box(Modifier.clickable { vm.clearError() }) { StatusBanner(message = state.error ?: "", isError = true) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: loading, then error, then empty apply only while there are no
            // messages; otherwise the list shows.
            when {
                state.loading && messages.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中…", fontSize = 13.sp, color = tertiaryText)
                }
                state.error != null && messages.isEmpty() -> ErrorState(state.error.orEmpty()) { vm.loadInitial() }
                messages.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("还没有消息，打个招呼吧", fontSize = 13.sp, color = tertiaryText)
                }
                else -> {
                    // True at index i when a time header belongs before message i: for the first
                    // message (no previous), when either time fails to parse, or when the gap is
                    // at least 5 minutes. Example: 10:00 then 10:04 gives false, and 10:00 then
                    // 10:05 gives true.
                    val timeBreaks = remember(messages) {
                        BooleanArray(messages.size) { i ->
                            val prev = parseInstant(messages.getOrNull(i - 1)?.createdAt)
                            val cur = parseInstant(messages[i].createdAt)
                            prev == null || cur == null || Duration.between(prev, cur).toMinutes() >= 5
                        }
                    }
                    // Images from all status-0 messages in list order. Status-1 messages, which
                    // MessageBubble draws as a single line, contribute none.
                    val allChatImages = remember(messages) {
                        messages.filter { it.status == 0 }.flatMap { it.images.orEmpty() }
                    }
                    // The peer name passed here is the title argument, not state.title.
                    val itemContent = ChatDetailItemContent(
                        messages, timeBreaks, session?.userId, title.orEmpty(), session?.avatarKey,
                        stateDelegate, allChatImages, messageMenu, viewerImages, viewerIndex,
                    )
                    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                        // Items are keyed by message id so prepending older messages keeps row
                        // identity.
                        items(
                            count = messages.size,
                            key = MessageKeyAt({ _, m -> (m as Message).id }, messages),
                            contentType = MessageContentType(messages),
                        ) { i -> with(itemContent) { Content(i) } }
                    }
                }
            }
            // Overlays a small loading label at the top of the list while older messages load.
            if (state.loadingOlder) {
                Text("加载中…", fontSize = 12.sp, color = tertiaryText, modifier = Modifier.align(Alignment.TopCenter).padding(6.dp))
            }
        }

        // Any status other than 0 removes the input bar.
        if (state.conversationStatus != 0) {
            Text(
                "对话已屏蔽，无法继续发送消息",
                color = tertiaryText,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(surfaceWhite).padding(pagePadding, 16.dp),
            )
        } else {
            // busy covers both uploading and the view model's sending flag; it blocks picking and
            // shows loading on send.
            val busy = chatUploading.value || state.sending
            Column(Modifier.fillMaxWidth().background(surfaceWhite).padding(horizontal = 12.dp, vertical = 8.dp)) {
                replyTo.value?.let { r ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(softBackground).padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The quote names 自己 for the user's own message; otherwise it uses the
                        // loaded title, then the passed title, then 对方.
                        val who = if (r.senderId == session?.userId) "自己" else (state.title ?: title ?: "对方")
                        Text(
                            "回复 $who：${r.previewText()}",
                            color = secondaryText,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = "取消回复",
                            tint = tertiaryText,
                            modifier = Modifier.clickable { replyTo.value = null },
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                }
                if (pendingImages.value.isNotEmpty()) {
                    UploadedImageGrid(
                        items = pendingImages.value,
                        maxCount = config.chatImageMax,
                        onAdd = { picker.launch("image/*") },
                        onRemove = { index -> pendingImages.value = pendingImages.value.filterIndexed { i, _ -> i != index } },
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // The holder is given to SendMessageAction below, and any message it holds is
                // shown above the input row.
                uploadError.value?.let {
                    Text(it, color = danger, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { picker.launch("image/*") },
                        enabled = !busy && pendingImages.value.size < config.chatImageMax,
                    ) { Icon(Icons.Outlined.Image, contentDescription = "图片", tint = secondaryText) }
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = ink, fontSize = 15.sp),
                        placeholder = { Text("说点什么…", color = tertiaryText, fontSize = 14.sp) },
                        maxLines = 4,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = softBackground,
                            unfocusedContainerColor = softBackground,
                            focusedBorderColor = accentDeep,
                            unfocusedBorderColor = line,
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    PrimaryButton(
                        text = "发送",
                        enabled = text.value.isNotBlank() || pendingImages.value.isNotEmpty(),
                        loading = busy,
                    ) {
                        // The action object is passed as the coroutine block itself, and a new one
                        // is built per tap from the current holders.
                        scope.launch(
                            block = SendMessageAction(
                                container.repository, vm, chatUploading, uploadError, pendingImages, text, replyTo, scope,
                            ),
                        )
                    }
                }
            }
        }
    }

    // The menu offers reply, recall (own messages only) and forward; each choice closes the menu
    // after acting.
    messageMenu.value?.let { msg ->
        val close = { messageMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("取消") } },
            text = {
                Column {
                    MenuRow("回复") { replyTo.value = msg; close() }
                    // Recall is listed only when the sender id equals the session's user id.
                    if (msg.senderId == session?.userId) MenuRow("撤回") { vm.recall(msg.id); close() }
                    MenuRow("转发") { forwarding = msg; close() }
                }
            },
        )
    }

    forwarding?.let { msg ->
        val targets by produceState<List<Conversation>?>(null, msg) {
            value = runCatching { container.api.conversations() }.getOrDefault(emptyList()).filter { it.id != convId }
        }
        AlertDialog(
            onDismissRequest = { forwarding = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { forwarding = null }) { Text("取消") } },
            title = { Text("转发给") },
            text = {
                val list = targets
                when {
                    list == null -> Text("加载中…", color = tertiaryText, fontSize = 13.sp)
                    list.isEmpty() -> Text("没有可以转发的对话", color = tertiaryText, fontSize = 13.sp)
                    else -> Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        list.forEach { c ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { scope.launch { forwardMessage(context, { forwarding = null }, msg, container.api, c) } }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Conversations without another user id pass 0L to the avatar.
                                AvatarBlock(c.otherUserId ?: 0L, c.otherNickname, c.otherAvatar, 36.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(c.otherNickname ?: "同学", color = ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    if (!c.cardTitle.isNullOrBlank()) {
                                        Text("「${c.cardTitle}」", color = tertiaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    if (confirmBlock) {
        // Confirming closes the dialog and calls vm.block with a callback that shows a short
        // toast.
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock = false
                    vm.block { Toast.makeText(context, "已屏蔽", Toast.LENGTH_SHORT).show() }
                }) { Text("屏蔽", color = danger) }
            },
            dismissButton = { TextButton(onClick = { confirmBlock = false }) { Text("取消") } },
            title = { Text("拉黑/屏蔽对方？") },
            text = { Text("屏蔽后，这个对话里双方都不能再发消息。") },
        )
    }

    // The viewer is open while the image list is non-empty; dismissing empties it.
    if (viewerImages.value.isNotEmpty()) {
        ImageViewer(
            images = viewerImages.value.map { it.url },
            initialIndex = viewerIndex.value,
            onDismiss = { viewerImages.value = emptyList() },
        )
    }
}

/**
 * A full-width tappable text row used for each entry in the message menu.
 */
@Composable
private fun MenuRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = ink,
        fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    )
}

/** 一条消息的图片地址。 */
internal fun messageImageUrls(message: Message): List<String> = message.images.orEmpty().map { it.url }

/** 一条消息：对方的靠左、自己的靠右；撤回的只显示一行提示。长按弹出消息菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: Message,
    mine: Boolean,
    peerName: String,
    peerAvatarUrl: String?,
    selfAvatarUrl: String?,
    onLongPress: () -> Unit,
    onImageClick: (MessageImage) -> Unit,
) {
    // Status-1 messages render only their preview line and return early: no avatar, no bubble, and
    // no long press, so the menu cannot open for them.
    if (message.status == 1) {
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(message.previewText(), color = tertiaryText, fontSize = 12.sp)
        }
        return
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!mine) {
            AvatarBlock(message.senderId, peerName, peerAvatarUrl, 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        // The bubble is capped at 260dp. The empty onClick lets combinedClickable deliver the long
        // press that opens the menu.
        Column(
            Modifier
                .widthIn(max = 260.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (mine) accentDeep else surfaceWhite)
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The quote joins a non-blank sender name and the preview with "："; a blank name
            // leaves only the preview.
            message.replyTo?.let { r ->
                Text(
                    listOfNotNull(r.senderName?.takeIf { it.isNotBlank() }, r.preview.orEmpty()).joinToString("："),
                    color = if (mine) Color.White.copy(alpha = 0.8f) else secondaryText,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (mine) Color.White.copy(alpha = 0.15f) else softBackground)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                )
                Spacer(Modifier.height(6.dp))
            }
            val content = message.content?.takeIf { it.isNotBlank() }
            if (content != null) {
                Text(content, color = if (mine) Color.White else ink, fontSize = 15.sp, lineHeight = 21.sp)
            }
            val urls = messageImageUrls(message)
            if (urls.isNotEmpty()) {
                // The gap appears only when text sits above the images.
                if (content != null) Spacer(Modifier.height(6.dp))
                // The tapped index maps back into message.images, and getOrNull skips an index
                // with no matching image.
                ImageGrid(urls, Modifier.width(200.dp), onClick = { i -> message.images?.getOrNull(i)?.let(onImageClick) })
            }
        }
        if (mine) {
            Spacer(Modifier.width(8.dp))
            // The user's own avatar is drawn with no name.
            AvatarBlock(message.senderId, null, selfAvatarUrl, 36.dp)
        }
    }
}
