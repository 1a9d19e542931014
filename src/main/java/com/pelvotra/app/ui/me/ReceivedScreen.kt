/*
 * Two screens list what others have sent the user: interests in one screen and comments in the
 * other. Each screen builds its ViewModel through an inline factory, collects that ViewModel's
 * state flow, and calls onResume on every ON_RESUME. A single when picks what fills the page: a
 * loading text, a full-page error with retry, an empty placeholder, or a pull-to-refresh list.
 * Navigation leaves through the callback parameters. Only the interest screen sends responses
 * back, through the ViewModel's ignore and accept.
 */
package com.pelvotra.app.ui.me

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.Interest
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.ReceivedComment
import com.pelvotra.app.data.interestStatusLabel
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.components.StatusBanner
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.Line
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText

/** 收到的意向——看到谁想联系、直接回应（同意 / 去聊天）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceivedInterestsScreen(
    api: ApiService,
    realtime: RealtimeClient,
    onBack: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onOpenChat: (convId: Long, userName: String) -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // viewModel() calls this factory only when the owner holds no ReceivedInterestsViewModel yet,
    // so api and realtime are read once at creation. Later recompositions reuse that instance. The
    // unchecked cast holds because this call only ever asks for ReceivedInterestsViewModel.
    val model: ReceivedInterestsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ReceivedInterestsViewModel(api, realtime) as T
        },
    )
    // Each new state the ViewModel emits recomposes the screen. Loading, error, interests,
    // refreshing and actionId together decide what is drawn.
    val state by model.state.collectAsState()
    // 每次 ON_RESUME 通知 ViewModel
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.onResume() }

    Column(Modifier.fillMaxSize().background(Background)) {
        AppTopBar("收到的意向", onBack)
        // The banner appears only when an error coexists with items already loaded, so old results
        // stay visible under the message. With an empty list, the error takes the whole page in
        // the when below instead.
        if (state.error != null && state.interests.isNotEmpty()) {
            StatusBanner(message = state.error ?: "", isError = true)
        }
        when {
            // Branch order matters: loading wins over everything, so no error or list shows while
            // it is true. For example, an error with 0 interests gives ErrorState, while an error
            // with 3 interests gives the banner plus the list.
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", fontSize = 13.sp, color = TertiaryText)
            }
            // Retry calls load() without manual = true, unlike pull-to-refresh.
            state.error != null && state.interests.isEmpty() -> ErrorState(state.error.orEmpty()) { model.load() }
            // Reached only when there is no error and the list is empty, so a failed load never
            // looks like "nothing received".
            state.interests.isEmpty() -> EmptyState("还没有收到意向", "把需求发到大厅，等同学来回应")
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { model.load(manual = true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Pull-to-refresh uses the separate refreshing flag rather than loading, which
                // keeps the list on screen during a manual refresh. On agree, accept gets a
                // callback, and chat opens only if that callback receives a non-null conversation
                // id.
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys are interest ids, so ids must be unique within the list, because a
                    // duplicate key makes LazyColumn throw. While conversationId is null, the chat tap
                    // does nothing, and a missing nickname falls back to 主理人.
                    items(state.interests, key = { it.id }) { interest ->
                        ReceivedInterestCard(
                            interest = interest,
                            busy = state.actionId == interest.id,
                            onOpenCard = { onOpenCard(interest.cardId) },
                            onOpenUser = { onOpenUser(interest.userId) },
                            onIgnore = { model.ignore(interest.id) },
                            onAgree = { model.accept(interest.id) { cid -> cid?.let { c -> onOpenChat(c, interest.nickname ?: "主理人") } } },
                            onOpenChat = { interest.conversationId?.let { c -> onOpenChat(c, interest.nickname ?: "主理人") } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The card is stateless: it draws one interest and forwards every tap through its lambdas. busy
 * comes from the parent comparing actionId with this interest's id.
 */
@Composable
private fun ReceivedInterestCard(
    interest: Interest,
    busy: Boolean,
    onOpenCard: () -> Unit,
    onOpenUser: () -> Unit,
    onIgnore: () -> Unit,
    onAgree: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // Unlike the comment card, the surface itself is not clickable. Only the avatar, nickname,
    // card title and buttons react to taps.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceWhite,
        border = BorderStroke(1.dp, Line),
    ) {
        Column(Modifier.padding(16.dp)) {
            // 申请人（点头像 / 名字进 TA 的主页）
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar and the nickname below share onOpenUser, so either one opens the
                // applicant's page.
                AvatarBlock(
                    id = interest.userId,
                    nickname = interest.nickname,
                    avatarKey = interest.avatar,
                    size = 38.dp,
                    modifier = Modifier.clickable(onClick = onOpenUser),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column the leftover width, so a long nickname ellipsizes
                // and the status label stays pinned at the right.
                Column(Modifier.weight(1f)) {
                    Text(
                        interest.nickname.orEmpty(),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(onClick = onOpenUser),
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(relativeTime(interest.createdAt), fontSize = 11.sp, color = TertiaryText)
                }
                // The label is drawn for every status value, even those for which the button row
                // below shows no response buttons.
                Text(interestStatusLabel(interest.status), fontSize = 12.sp, color = SecondaryText)
            }
            Spacer(Modifier.height(10.dp))
            // 对应的需求卡
            Text(
                interest.cardTitle.orEmpty(),
                fontSize = 13.sp,
                color = SecondaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = onOpenCard),
            )
            // 附言
            if (!interest.note.isNullOrBlank()) {
                // A null or blank note skips both the spacer and the text, so the card does not
                // keep an empty gap.
                Spacer(Modifier.height(8.dp))
                // The note is wrapped in corner brackets and cut to two lines with an ellipsis.
                Text(
                    "「${interest.note}」",
                    fontSize = 13.sp,
                    color = Ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The weighted spacer pushes the status-dependent buttons to the right end and keeps
            // 查看需求 at the left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                SecondaryButton(text = "查看需求", onClick = onOpenCard)
                Spacer(Modifier.weight(1f))
                // 0：待回应，1：已同意
                when (interest.status) {
                    0 -> {
                        // While the id is actionId, both buttons are disabled so a second tap
                        // cannot send another response. Only 同意 shows the loading indicator.
                        SecondaryButton(text = "忽略", onClick = onIgnore, enabled = !busy)
                        Spacer(Modifier.width(8.dp))
                        PrimaryButton(text = "同意", onClick = onAgree, enabled = !busy, loading = busy)
                    }
                    // 去聊天 ignores busy. Any status other than 0 or 1 leaves only 查看需求 in this row.
                    1 -> PrimaryButton(text = "去聊天", onClick = onOpenChat)
                    else -> {}
                }
            }
        }
    }
}

// ──────────────────────────────────────────────
// 收到的评论——看到谁评论了你的需求，点击打开对应需求
// ──────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceivedCommentsScreen(
    api: ApiService,
    realtime: RealtimeClient,
    onBack: () -> Unit,
    onOpenCard: (cardId: Long) -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // This factory works like the interest screen's: it runs only when no
    // ReceivedCommentsViewModel exists yet for this owner.
    val model: ReceivedCommentsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ReceivedCommentsViewModel(api, realtime) as T
        },
    )
    val state by model.state.collectAsState()
    // The ViewModel is told about every resume, including the first one after the screen appears.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.onResume() }

    Column(Modifier.fillMaxSize().background(Background)) {
        AppTopBar("收到的评论", onBack)
        // This follows the interest screen's rule: the banner shows only when comments are already
        // present, otherwise ErrorState below takes the page.
        if (state.error != null && state.comments.isNotEmpty()) {
            StatusBanner(message = state.error ?: "", isError = true)
        }
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", fontSize = 13.sp, color = TertiaryText)
            }
            // Retry here also calls load() without manual = true, unlike the pull-to-refresh
            // handler below.
            state.error != null && state.comments.isEmpty() -> ErrorState(state.error.orEmpty()) { model.load() }
            state.comments.isEmpty() -> EmptyState("还没有收到评论", "发布的需求有人评论后，会出现在这里")
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { model.load(manual = true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Comment ids serve as LazyColumn keys and must be unique in the list. Comment
                    // cards only navigate and send nothing back to the ViewModel.
                    items(state.comments, key = { it.id }) { c ->
                        ReceivedCommentCard(
                            comment = c,
                            onOpenCard = { onOpenCard(c.cardId) }, // 打开对应需求
                            onOpenUser = { onOpenUser(c.userId) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * internal lets other screens in the module reuse this card. The whole surface opens the card, but
 * the avatar and nickname carry their own clickable, so a tap on them opens the user instead.
 */
@Composable
internal fun ReceivedCommentCard(comment: ReceivedComment, onOpenCard: () -> Unit, onOpenUser: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenCard),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceWhite,
        border = BorderStroke(1.dp, Line),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarBlock(
                    id = comment.userId,
                    nickname = comment.nickname,
                    avatarKey = comment.avatar,
                    size = 34.dp,
                    modifier = Modifier.clickable(onClick = onOpenUser),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            comment.nickname.orEmpty(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Ink,
                            modifier = Modifier.clickable(onClick = onOpenUser),
                        )
                        // The reply tag appears only when replyToNickname is non-blank, so a
                        // top-level comment shows just the author.
                        if (!comment.replyToNickname.isNullOrBlank()) {
                            Spacer(Modifier.width(5.dp))
                            Text("回复 @${comment.replyToNickname}", fontSize = 12.sp, color = SecondaryText)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(relativeTime(comment.createdAt), fontSize = 11.sp, color = TertiaryText)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The comment body is capped at four lines. A null content shows as an empty line of
            // text rather than removing the row.
            Text(comment.content.orEmpty(), fontSize = 14.sp, color = Ink, lineHeight = 21.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            // When cardTitle is null, the footer still shows the 评论于 prefix with empty brackets,
            // because the title falls back to an empty string.
            Spacer(Modifier.height(10.dp))
            // 对应需求卡标题（点整张卡打开该需求）
            Text(
                "评论于「${comment.cardTitle ?: ""}」",
                fontSize = 12.sp,
                color = TertiaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
