/*
 * Shows another user's public profile. A view model for this user id loads the profile, and the
 * screen collects its state together with the shared ProfileCache. The screen renders a loading
 * line, an error with retry, or the profile body. Nickname and avatar prefer the cached entry for
 * this user over the loaded profile. Taps go back to the caller: a work card passes its card id to
 * onOpenCard, and the chat button passes the conversation id to onOpenChat.
 */
package com.pelvotra.app.ui.user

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelvotra.app.data.ApiConfig
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SceneChip
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.AccentSoft
import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.Line
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText
import com.pelvotra.app.ui.theme.TrustGreen

@Composable
fun UserProfileScreen(api: ApiService, userId: Long, onBack: () -> Unit, onOpenCard: (Long) -> Unit, onOpenChat: (Long) -> Unit) {
    // The key gives each user id its own view model in the store. Without it, opening a second
    // profile under the same owner would reuse the first model and its old userId. The factory
    // exists because the model needs api and userId passed to its constructor.
    val model = viewModel<UserProfileViewModel>(key = "user-$userId", factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UserProfileViewModel(api, userId) as T
    })
    val state by model.state.collectAsState()
    // The cache is looked up by user id; cached[userId] is null when there is no entry, and the
    // fetched values are used instead.
    val cached by ProfileCache.profiles.collectAsState()
    val profile = state.profile
    val cachedProfile = cached[userId]
    Column(Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState())) {
        AppTopBar("", onBack)
        // Branch order matters. Loading wins even when an older profile exists. The error shows
        // only when there is no profile, so a failed reload keeps the earlier profile on screen.
        // When no branch matches, only the top bar is drawn.
        when {
            state.loading -> Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), Alignment.Center) {
                Text("加载中…", color = TertiaryText, fontSize = 13.sp)
            }
            // The ?: "" only satisfies the parameter type, since error is already known to be
            // non-null here. Retry calls load() on the same model.
            state.error != null && profile == null -> ErrorState(state.error ?: "") { model.load() }
            profile?.user != null -> {
                // soft backdrop behind the avatar
                Box(
                    Modifier.fillMaxWidth().height(120.dp).padding(horizontal = pagePadding)
                        .clip(RoundedCornerShape(0.dp, 0.dp, 24.dp, 24.dp))
                        .background(AccentSoft),
                )
                Column(Modifier.padding(horizontal = pagePadding)) {
                    // Each field falls back on its own. For example, a cached entry with nickname
                    // "A" over a fetched "B" shows "A", while a cached entry with a null nickname
                    // shows "B".
                    val nick = cachedProfile?.nickname ?: profile.user.nickname
                    val avatar = cachedProfile?.avatar ?: profile.user.avatarKey
                    AvatarBlock(profile.user.id, nick, avatar, 84.dp)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(nick ?: "", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.width(8.dp))
                        // A 7dp box with a 4dp corner radius is drawn as a small round dot.
                        Box(Modifier.size(7.dp).background(TrustGreen, RoundedCornerShape(4.dp)))
                        Spacer(Modifier.width(4.dp))
                        Text("已认证", color = TrustGreen, fontSize = 11.sp)
                    }
                    if (!profile.user.bio.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(profile.user.bio ?: "", color = SecondaryText, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checks run in order: own profile first, then chat. A profile with
                        // canChat set but a null conversationId falls through to the disabled
                        // waiting button.
                        when {
                            // This button has no weight, so it keeps its natural width while the
                            // other two fill the row.
                            profile.mine -> SecondaryButton("这是你", enabled = false) {}
                            profile.canChat && profile.conversationId != null -> PrimaryButton("私聊", Modifier.weight(1f)) { onOpenChat(profile.conversationId) }
                            else -> SecondaryButton("对方同意后可私聊", Modifier.weight(1f), enabled = false) {}
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    // A null works list counts as 0, which matches the emptyList fallback used
                    // below.
                    Text("公开作品 ${profile.works?.size ?: 0}", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    val works = profile.works ?: emptyList()
                    if (works.isEmpty()) {
                        EmptyState("还没有公开的作品", "TA 发布的需求会出现在这里")
                    } else {
                        // Every card is composed at once inside the scrolling column, not lazily.
                        // Each card, including the last, is followed by a 10dp gap.
                        works.forEach { card ->
                            WorkCard(card) { onOpenCard(card.id) }
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    Spacer(Modifier.height(30.dp))
                }
            }
        }
    }
}

@Composable
private fun WorkCard(card: Card, onClick: () -> Unit) {
    // Clip comes before clickable, so the press feedback follows the rounded corners. Padding
    // comes last, so the whole 12dp inset is still clickable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick)
            .background(SurfaceWhite).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first image is used. A null list, an empty list, or a blank path all end up
        // showing the SceneChip placeholder.
        val img = card.images?.firstOrNull()
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(Line), contentAlignment = Alignment.Center) {
            if (!img.isNullOrBlank()) {
                // matchParentSize with Crop fills the 72dp square without stretching the image.
                AsyncImage(model = ApiConfig.absolute(img), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
            } else {
                SceneChip(card.scene)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(card.title ?: "", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            // The parts are joined with " · " and empty parts are dropped; the head count is
            // always present. For example, no place, 2 accepted of 5, and a blank time give "2/5
            // 人".
            Text(listOfNotNull(card.placeName?.takeIf { it.isNotBlank() }, "${card.acceptedCount}/${card.headcount} 人", relativeTime(card.createdAt).takeIf { it.isNotBlank() }).joinToString(" · "), color = TertiaryText, fontSize = 11.sp, maxLines = 1)
            // The description adds one ellipsized line only when it has visible text.
            if (!card.description.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(card.description ?: "", color = SecondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
