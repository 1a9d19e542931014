/*
 * Renders the personal page: a header with a refresh button, an identity card, two menu groups, a
 * logout button with confirmation, and a bottom sheet for editing the profile. MeScreen builds
 * MeViewModel through an inline factory. It then collects the view model state, the auth session,
 * the unread counts and a per-user profile cache flow. It merges these so that each shown field
 * falls back from cache, to loaded profile, to session. Menu rows only forward clicks to the
 * navigation callbacks passed in. The edit sheet keeps its own draft text, hands saving back to
 * the view model through onSave, and sends avatar uploads to uploadEditProfileAvatar with
 * onRefresh as the follow-up.
 */
package com.pelvotra.app.ui.me

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.Profile
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.UnreadStore
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.RefreshIconButton
import com.pelvotra.app.ui.components.SkeletonBar
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Danger
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.Line
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SoftBackground
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText
import com.pelvotra.app.ui.theme.TrustGreen
import kotlinx.coroutines.launch

/**
 * The icon size and icon gap also set the divider's start inset, so the divider lines up under the
 * title text: 16 + 20 + 12 = 48.dp.
 */
private val MenuIconSize = 20.dp
private val MenuIconGap = 12.dp

/** 菜单行的起始内边距。分割线的起点由它推算出来（见 [MenuRow]）。 */
private val MenuRowStart = 16.dp

/** 个人页：身份卡、菜单分组与退出登录。 */
@Composable
fun MeScreen(
    repository: AppRepository,
    authStore: AuthStore,
    onOpenCards: () -> Unit,
    onOpenInterests: () -> Unit,
    onOpenReceivedInterests: () -> Unit,
    onOpenReceivedComments: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenMyFeedback: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDevices: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // The anonymous factory passes repository and authStore to MeViewModel's constructor.
    // viewModel() calls create only when no instance is stored for this owner yet, so later
    // recompositions get the same view model even though each builds a new factory object.
    val vm = viewModel<MeViewModel>(factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because create is generic over T. It holds only as long as this
        // factory is asked for MeViewModel, the type given to viewModel here.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MeViewModel(repository, authStore) as T
    })
    // collectAsState without an initial value works only on a StateFlow, so vm.state, the session
    // and the unread counts each already hold a current value on the first frame.
    val state by vm.state.collectAsState()
    val session by authStore.session.collectAsState()
    val counts by UnreadStore.counts.collectAsState()
    // Both flags are remembered, so they survive recomposition but reset when MeScreen leaves
    // composition.
    var showEdit by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }

    val user = state.profile?.user
    // The id comes from the loaded profile, then the session, then 0L when neither is present.
    // That 0L still keys the cache lookup and the avatar block.
    val userId = user?.id ?: session?.userId ?: 0L
    // Keyed on userId, the cache flow is rebuilt only when the id value changes. A session id
    // replaced by the same id from the profile keeps the flow; a change from 0L to a real id swaps
    // in a new one.
    val cachedFlow = remember(userId) { ProfileCache.profileOf(userId) }
    // ProfileCache.get supplies the value shown until the flow first emits, so cached data can
    // appear on the first frame.
    val cached by cachedFlow.collectAsState(initial = ProfileCache.get(userId))
    // Precedence for each field is cache, then loaded profile, then session. For example, a null
    // cached nickname with a loaded profile uses the profile's nickname. Username has no cache
    // source.
    val nickname = cached?.nickname ?: user?.nickname ?: session?.nickname
    val avatar = cached?.avatar ?: user?.avatarKey ?: session?.avatarKey
    val username = user?.username ?: session?.username

    Column(Modifier.fillMaxSize().background(Background)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我的", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
            Spacer(Modifier.weight(1f))
            RefreshIconButton(onClick = { vm.load() })
        }

        // The full-screen error replaces the page only when there is an error, no profile and no
        // session. With a session but a failed load, the page still renders from session data.
        if (state.error != null && state.profile == null && session == null) {
            ErrorState(state.error ?: "") { vm.load() }
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = pagePadding),
            ) {
                // 身份卡：资料未加载时用本地会话兜底。
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = SurfaceWhite,
                    shadowElevation = 1.dp,
                ) {
                    // The card opens the edit sheet only once a profile is loaded, because
                    // EditProfileSheet needs a Profile. Before that, the row is not clickable and
                    // the edit hint at its end is hidden.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = state.profile != null) { showEdit = true }
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarBlock(
                            id = userId,
                            nickname = nickname,
                            avatarKey = avatar,
                            size = 64.dp,
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            // A null or blank nickname shows a skeleton bar instead of an empty
                            // line.
                            if (!nickname.isNullOrBlank()) {
                                Text(nickname, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
                            } else {
                                SkeletonBar(width = 96.dp, height = 20.dp)
                            }
                            // 有用户名时展示 @用户名。
                            username?.takeIf { it.isNotBlank() }?.let { handle ->
                                Spacer(Modifier.height(2.dp))
                                Text("@$handle", fontSize = 12.sp, color = TertiaryText)
                            }
                            Spacer(Modifier.height(4.dp))
                            // 已认证标识固定展示。
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .background(TrustGreen, CircleShape),
                                )
                                Spacer(Modifier.width(5.dp))
                                Text("已认证学校邮箱", fontSize = 12.sp, color = TrustGreen)
                            }
                            // The bio is read only from the loaded profile, so it stays hidden
                            // until a load succeeds.
                            val bio = user?.bio
                            if (!bio.isNullOrBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(bio, fontSize = 12.sp, color = SecondaryText)
                            }
                        }
                        if (state.profile != null) {
                            Text("编辑", fontSize = 12.sp, color = TertiaryText)
                        }
                    }
                }

                MenuGroup(title = "我的内容") {
                    MenuRow(
                        "我的需求",
                        onClick = onOpenCards,
                        icon = Icons.Outlined.Description,
                    )
                    MenuRow(
                        "我的意向",
                        onClick = onOpenInterests,
                        icon = Icons.Outlined.FavoriteBorder,
                    )
                    // Only the two received rows pass a badge count from UnreadStore. The other
                    // rows use the default 0, which draws no badge.
                    MenuRow(
                        "收到的意向",
                        onClick = onOpenReceivedInterests,
                        icon = Icons.Outlined.Inbox,
                        badge = counts.interests,
                    )
                    // showDivider = false on the last row of each group keeps a divider from
                    // sitting against the card's bottom border.
                    MenuRow(
                        "收到的评论",
                        onClick = onOpenReceivedComments,
                        icon = Icons.Outlined.ChatBubbleOutline,
                        badge = counts.comments,
                        showDivider = false,
                    )
                }

                MenuGroup(title = "账号与服务") {
                    MenuRow(
                        "意见反馈",
                        onClick = onOpenFeedback,
                        icon = Icons.Outlined.Feedback,
                    )
                    MenuRow(
                        "我的反馈",
                        onClick = onOpenMyFeedback,
                        icon = Icons.Outlined.History,
                    )
                    // 安全中心 is wired to onOpenDevices.
                    MenuRow(
                        "安全中心",
                        onClick = onOpenDevices,
                        icon = Icons.Outlined.Lock,
                    )
                    MenuRow(
                        "设置",
                        onClick = onOpenSettings,
                        icon = Icons.Outlined.Settings,
                        showDivider = false,
                    )
                }

                Spacer(Modifier.height(14.dp))
                // Tapping this surface only raises the confirmation dialog. vm.logout runs from
                // the dialog's confirm button.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { confirmLogout = true },
                    shape = RoundedCornerShape(16.dp),
                    color = SurfaceWhite,
                    border = BorderStroke(1.dp, Line),
                ) {
                    Box(Modifier.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                        Text("退出登录", fontSize = 15.sp, color = Danger, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    "狮山见 · 校内连接，从一条需求开始",
                    fontSize = 12.sp,
                    color = TertiaryText,
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The profile check makes the non-null assertion below hold for this composition. saveError
    // receives state.error, the same field behind the full-screen error, so a load error also
    // appears inside the sheet. onSave hands saveProfile a callback that clears showEdit, and the
    // view model decides when that callback runs.
    if (showEdit && state.profile != null) {
        EditProfileSheet(
            profile = state.profile!!,
            saving = state.saving,
            saveError = state.error,
            onDismiss = { showEdit = false },
            onSave = { nick, bio -> vm.saveProfile(nick, bio) { showEdit = false } },
            repository = repository,
            onRefresh = { vm.load() },
            onOpenFeedback = onOpenFeedback,
        )
    }

    if (confirmLogout) {
        // Confirming first clears the dialog flag, then calls vm.logout with onLoggedOut, so
        // navigating away is left to the view model.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    vm.logout(onLoggedOut)
                }) { Text("退出", color = Danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("取消") }
            },
            title = { Text("退出登录？") },
            text = { Text("退出后需要重新用学校邮箱登录") },
        )
    }
}

/** 个人页的菜单小组：几行看起来是一个卡片，之间用分割线隔开。 */
@Composable
private fun MenuGroup(title: String, content: @Composable () -> Unit) {
    // Each group adds its own 18.dp top gap and caption, so call sites stack groups without
    // spacers.
    Spacer(Modifier.height(18.dp))
    Text(
        title,
        fontSize = 12.sp,
        color = TertiaryText,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceWhite,
        border = BorderStroke(1.dp, Line),
    ) {
        // The Column stacks the rows passed as content inside one bordered card.
        Column {
            content()
        }
    }
}

/** 菜单小组里的一行：图标 + 标题 + 未读角标 + 箭头。 */
@Composable
private fun MenuRow(
    title: String,
    onClick: () -> Unit,
    icon: ImageVector,
    badge: Int = 0,
    showDivider: Boolean = true,
) {
    Column {
        // clickable comes before padding, so the ripple and hit area span the full row width,
        // including the 16.dp side insets.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // 固定行高 56.dp。
                .height(56.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = MenuRowStart),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = SecondaryText,
                modifier = Modifier.size(MenuIconSize),
            )
            Spacer(Modifier.width(MenuIconGap))
            Text(title, fontSize = 15.sp, color = Ink)
            // The weighted spacer pushes the badge and arrow to the row's end, whatever the title
            // length.
            Spacer(Modifier.weight(1f))
            // Zero and negative counts draw no badge. For example, 99 shows "99" and 150 shows
            // "99+".
            if (badge > 0) {
                // 角标：箭头左侧的红色数量标记，超过 99 显示 99+。
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Danger)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (badge > 99) "99+" else badge.toString(),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = SurfaceWhite,
                    )
                }
                Spacer(Modifier.width(4.dp))
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = TertiaryText,
                modifier = Modifier.size(16.dp),
            )
        }
        if (showDivider) {
            // The divider is a 1.dp Box with a Line background. It starts at 48.dp, so it begins
            // under the title text rather than the icon.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = MenuRowStart + MenuIconSize + MenuIconGap)
                    .height(1.dp)
                    .background(Line),
            )
        }
    }
}

/** 编辑资料面板（底部弹层）：头像 + 昵称 + 简介。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditProfileSheet(
    profile: Profile,
    saving: Boolean,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
    repository: AppRepository,
    onRefresh: () -> Unit,
    onOpenFeedback: () -> Unit,
) {
    // user is nullable, so each draft falls back to an empty string and the avatar id falls back
    // to 0L.
    val user = profile.user
    // The drafts are seeded once, when the sheet first composes. Later profile reloads do not
    // overwrite what has been typed.
    var nickname by remember { mutableStateOf(user?.nickname ?: "") }
    var bio by remember { mutableStateOf(user?.bio ?: "") }
    // 选中的新头像；选过后头像块不再显示旧头像。
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // uploadError and offerFeedback are kept as MutableState holders rather than bare delegated
    // vars. This lets the holders be passed to uploadEditProfileAvatar, which can then write them
    // from inside the coroutine.
    val uploadErrorState = remember { mutableStateOf<String?>(null) }
    var uploadError by uploadErrorState
    val offerFeedbackState = remember { mutableStateOf(false) }
    var offerFeedback by offerFeedbackState
    // The scope is tied to this sheet, so an upload coroutine started here is cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()

    // GetContent returns null when the user backs out of the picker, and that case changes
    // nothing. On a pick, the preview switches at once. The old error and feedback offer are
    // cleared before the upload starts, so a stale message does not stay beside the new attempt.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            scope.launch {
                uploadError = null
                offerFeedback = false
                // onRefresh is MeScreen's vm.load(), passed in as onAvatarUploaded.
                uploadEditProfileAvatar(repository, uri, onAvatarUploaded = onRefresh, offerFeedbackState, uploadErrorState)
            }
        }
    }

    // Dismissing only calls onDismiss. The sheet goes away when MeScreen clears showEdit.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SurfaceWhite) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 30.dp)) {
            Text("编辑资料", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
            Spacer(Modifier.height(18.dp))
            // 点头像换图：用系统选图器选图后上传。
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(SoftBackground)
                    .clickable { picker.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                // Once an image has been picked, the block shows that image for the rest of this
                // sheet's life.
                if (pickedUri != null) {
                    AsyncImage(
                        model = pickedUri,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.matchParentSize(),
                    )
                } else {
                    // The fallback block is given the draft nickname rather than the saved one.
                    AvatarBlock(
                        id = profile.user?.id ?: 0L,
                        nickname = nickname,
                        avatarKey = profile.user?.avatarKey,
                        size = 72.dp,
                    )
                }
            }
            Text("点击更换头像", fontSize = 12.sp, color = TertiaryText, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(18.dp))
            Text("昵称", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            Spacer(Modifier.height(8.dp))
            // take(12) cuts longer input, including pastes, to 12 characters instead of rejecting
            // it. That matches the upper bound of the save check.
            OutlinedTextField(
                nickname,
                { nickname = it.take(12) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = SoftBackground,
                    unfocusedContainerColor = SoftBackground,
                    focusedBorderColor = Ink,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            Spacer(Modifier.height(16.dp))
            Text("简介", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            Spacer(Modifier.height(8.dp))
            // take(100) caps the bio at 100 characters. The bio has no lower bound and no check
            // before saving.
            OutlinedTextField(
                bio,
                { bio = it.take(100) },
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = SoftBackground,
                    unfocusedContainerColor = SoftBackground,
                    focusedBorderColor = Ink,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            // When both errors are set, the save error wins, so only one message shows.
            if (saveError != null || uploadError != null) {
                Spacer(Modifier.height(10.dp))
                Text(saveError ?: uploadError.orEmpty(), fontSize = 13.sp, color = Danger)
                // 头像上传失败时引导去「意见反馈」。
                if (saveError == null && uploadError != null && offerFeedback) {
                    TextButton(onClick = { onDismiss(); onOpenFeedback() }) { Text("去反馈一下 · 意见反馈") }
                }
            }
            Spacer(Modifier.height(20.dp))
            // 昵称去掉首尾空白后须为 2..12 个字符。
            val valid = nickname.trim().length in 2..12
            // valid is recomputed on every recomposition, so the button's enabled state follows
            // each keystroke. saving from the view model drives the loading display.
            PrimaryButton("保存", Modifier.fillMaxWidth(), enabled = valid, loading = saving) {
                onSave(nickname, bio)
            }
        }
    }
}
