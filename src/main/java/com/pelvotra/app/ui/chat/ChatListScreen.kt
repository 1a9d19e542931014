package com.pelvotra.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvotra.app.data.AppContainer
import com.pelvotra.app.data.Conversation
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.rememberVM
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.StatusBanner
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText

/** 消息 tab：我的全部对话，最近有消息的在最前。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(container: AppContainer, onOpenConversation: (Conversation) -> Unit, onOpenUser: (Long) -> Unit) {
    val vm = rememberVM("chat-list") { ChatListViewModel(container.api, container.realtime, container.authStore) }
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }

    Column(Modifier.fillMaxSize().background(background)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = pagePadding, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("消息", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = ink)
        }
        if (state.error != null && state.conversations.isNotEmpty()) {
            StatusBanner(message = state.error ?: "", isError = true)
        }
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", fontSize = 13.sp, color = tertiaryText)
            }
            state.error != null && state.conversations.isEmpty() -> ErrorState(state.error.orEmpty()) { vm.load() }
            state.conversations.isEmpty() -> EmptyState("还没有对话", "对方同意你的意向后，就可以在这里聊天")
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { vm.load(manual = true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                val list = state.conversations
                val itemContent = ConversationItemContent(
                    list,
                    { conversation -> vm.opened(conversation.id); onOpenConversation(conversation) },
                    onOpenUser,
                    stateDelegate,
                )
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
                    items(
                        count = list.size,
                        key = ItemKeyFunction({ _, conversation -> conversation.id }, list),
                        contentType = ConversationContentType(list),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/** 一行对话：对方头像、昵称、需求标题、最后一条消息、时间和未读数。 */
@Composable
internal fun ConversationRow(
    conversation: Conversation,
    showDivider: Boolean,
    onOpen: () -> Unit,
    onOpenUser: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(surfaceWhite).clickable(onClick = onOpen)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = pagePadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarBlock(
                id = conversation.otherUserId ?: 0L,
                nickname = conversation.otherNickname,
                avatarKey = conversation.otherAvatar,
                size = 46.dp,
                modifier = Modifier.clickable(onClick = onOpenUser),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        conversation.otherNickname ?: "同学",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (conversation.status != 0) {
                        Text("已屏蔽", fontSize = 11.sp, color = tertiaryText)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(relativeTime(conversation.lastMsgAt), fontSize = 11.sp, color = tertiaryText)
                }
                if (!conversation.cardTitle.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "「${conversation.cardTitle}」",
                        fontSize = 12.sp,
                        color = tertiaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        conversation.lastMessage.orEmpty(),
                        fontSize = 13.sp,
                        color = secondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (conversation.unread > 0) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier.height(18.dp).widthIn(min = 18.dp).background(danger, CircleShape).padding(horizontal = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(if (conversation.unread > 99) "99+" else conversation.unread.toString(), color = Color.White, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
        if (showDivider) HorizontalDivider(Modifier.padding(start = pagePadding + 58.dp), color = line)
    }
}
