package com.pelvotra.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelvotra.app.data.AppContainer
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.AppMessenger
import com.pelvotra.app.data.AppNoticeAction
import com.pelvotra.app.data.NotificationPrefs
import com.pelvotra.app.data.NotificationWork
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.PublishPhase
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.RealtimeService
import com.pelvotra.app.data.UnreadStore
import com.pelvotra.app.data.cardStatusLabel
import com.pelvotra.app.data.previewText
import com.pelvotra.app.rememberVM
import com.pelvotra.app.ui.auth.LoginScreen
import com.pelvotra.app.ui.auth.OnboardingScreen
import com.pelvotra.app.ui.auth.RegisterScreen
import com.pelvotra.app.ui.auth.ResetPasswordScreen
import com.pelvotra.app.ui.card.CardDetailScreen
import com.pelvotra.app.ui.chat.ChatDetailScreen
import com.pelvotra.app.ui.chat.ChatListScreen
import com.pelvotra.app.ui.components.AppNoticeHost
import com.pelvotra.app.ui.components.GuestGate
import com.pelvotra.app.ui.create.CreateCardScreen
import com.pelvotra.app.ui.create.PublishResultScreen
import com.pelvotra.app.ui.feedback.FeedbackScreen
import com.pelvotra.app.ui.feedback.MyFeedbackScreen
import com.pelvotra.app.ui.hall.HallScreen
import com.pelvotra.app.ui.me.DeleteAccountScreen
import com.pelvotra.app.ui.me.DevicesScreen
import com.pelvotra.app.ui.me.MeScreen
import com.pelvotra.app.ui.me.MyCardsScreen
import com.pelvotra.app.ui.me.MyInterestsScreen
import com.pelvotra.app.ui.me.ReceivedCommentsScreen
import com.pelvotra.app.ui.me.ReceivedInterestsScreen
import com.pelvotra.app.ui.me.SettingsScreen
import com.pelvotra.app.ui.update.UpdateDialog
import com.pelvotra.app.ui.update.UpdateViewModel
import com.pelvotra.app.ui.user.UserProfileScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private const val CONVERSATION_ROUTE =
    "${Routes.CONVERSATION}/{convId}?title={title}&cardTitle={cardTitle}&cardId={cardId}&status={status}"

/** 打开会话：可选参数拼在查询串里。 */
private fun NavController.openChat(convId: Long, title: String? = null, cardTitle: String? = null, cardId: Long? = null, status: Int? = null) {
    val query = listOfNotNull(
        title?.let { "title=" + Uri.encode(it) },
        cardTitle?.let { "cardTitle=" + Uri.encode(it) },
        cardId?.let { "cardId=$it" },
        status?.let { "status=$it" },
    ).joinToString("&")
    navigate("${Routes.CONVERSATION}/$convId" + if (query.isEmpty()) "" else "?$query")
}

private fun NavController.openTab(route: String) = navigate(route) {
    popUpTo(Routes.HALL) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

private fun NavController.restartAt(route: String) = navigate(route) {
    popUpTo(graph.id) { inclusive = true }
}

private fun NavBackStackEntry.longArg(name: String): Long? = arguments?.getString(name)?.toLongOrNull()

private val TABS = listOf(Routes.HALL, Routes.CHAT_LIST, Routes.ME)

/** 导航根：各路由的页面、底部标签、全局通知与会话相关的后台工作。 */
@Composable
fun AppRoot(container: AppContainer) {
    val context = LocalContext.current
    val nav = rememberNavController()
    val session by container.authStore.session.collectAsStateWithLifecycle()
    val loggedIn = session != null
    val userId = session?.userId
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val openConvId by rememberUpdatedState(entry?.takeIf { route == CONVERSATION_ROUTE }?.longArg("convId"))
    val updates = rememberVM("update") { UpdateViewModel() }
    val updateState by updates.state.collectAsStateWithLifecycle()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val startRoute = remember { if (session?.justRegistered == true) Routes.ONBOARDING else Routes.HALL }
    val lastUserId = remember { longArrayOf(userId ?: 0L) }

    LaunchedEffect(Unit) {
        updates.checkAuto()
        AppLimits.refresh(container.api)
    }
    // 登录后开启后台通知；会话结束（退出、全部下线、注销、401）时停下并清理本用户的缓存。
    LaunchedEffect(userId) {
        val previous = lastUserId[0]
        lastUserId[0] = userId ?: 0L
        if (userId != null) {
            if (NotificationPrefs.enabled(context)) {
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                RealtimeService.start(context)
                NotificationWork.schedule(context)
            }
            UnreadStore.refresh(container.api)
        } else if (previous != 0L) {
            RealtimeService.stop(context)
            NotificationWork.cancel(context)
            container.chatCache.clear(previous)
            container.apiCache.clearAll()
            nav.restartAt(Routes.HALL)
        }
    }
    LaunchedEffect(Unit) {
        container.cardPublisher.state.map { it.phase }.distinctUntilChanged().collect {
            if (it == PublishPhase.PUBLISHED || it == PublishPhase.PENDING_REVIEW) container.cardsVersion.value++
        }
    }
    // 前台时 RealtimeService 不发通知，这里改为应用内提示。
    LaunchedEffect(Unit) {
        container.realtime.events.collect { event ->
            when (event) {
                is RealtimeEvent.NewMessage -> if (event.message.senderId != container.authStore.userId && event.convId != openConvId) {
                    AppMessenger.message(event.senderName, event.message.previewText(),
                        AppNoticeAction.Conversation(event.convId, event.senderName, event.cardTitle))
                }
                is RealtimeEvent.NewInterest -> {
                    val who = event.interest.nickname?.takeIf { it.isNotBlank() } ?: "有人"
                    AppMessenger.message("新的意向", "$who 想加入「${event.interest.cardTitle.orEmpty()}」", AppNoticeAction.ReceivedInterests)
                }
                is RealtimeEvent.NewComment -> {
                    val who = event.comment.nickname?.takeIf { it.isNotBlank() } ?: "有人"
                    val text = event.comment.content?.takeIf { it.isNotBlank() } ?: "[图片]"
                    AppMessenger.message("新评论", "$who：$text", AppNoticeAction.ReceivedComments)
                }
                is RealtimeEvent.CardStatusChanged -> {
                    container.cardsVersion.value++
                    AppMessenger.message(event.title, "需求状态：" + cardStatusLabel(event.status, event.statusLabel), AppNoticeAction.Card(event.cardId))
                }
                is RealtimeEvent.ProfileChanged -> {
                    ProfileCache.update(event.userId, event.nickname, event.avatar)
                    if (event.userId == container.authStore.userId) container.authStore.updateProfile(event.nickname, event.avatar, null)
                }
                else -> Unit
            }
        }
    }
    // 通知点开的会话或页面，登录后打开一次。
    val pendingConversation by container.pendingConversation.collectAsStateWithLifecycle()
    val pendingTarget by container.pendingTarget.collectAsStateWithLifecycle()
    LaunchedEffect(pendingConversation, loggedIn) {
        val convId = pendingConversation ?: return@LaunchedEffect
        if (!loggedIn) return@LaunchedEffect
        container.pendingConversation.value = null
        nav.openChat(convId)
    }
    LaunchedEffect(pendingTarget, loggedIn) {
        val target = pendingTarget ?: return@LaunchedEffect
        if (!loggedIn) return@LaunchedEffect
        container.pendingTarget.value = null
        when (target) {
            "received-comments" -> nav.navigate(Routes.RECEIVED_COMMENTS)
            "received-interests" -> nav.navigate(Routes.RECEIVED_INTERESTS)
        }
    }

    val toLogin = { nav.navigate(Routes.LOGIN) }
    val openCard = { id: Long -> nav.navigate("${Routes.CARD}/$id") }
    val openUser = { id: Long -> nav.navigate("${Routes.USER}/$id") }
    val back: () -> Unit = { nav.popBackStack() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavHost(nav, startDestination = startRoute, modifier = Modifier.weight(1f)) {
                composable(Routes.LOGIN) {
                    LoginScreen(container.repository, container.authStore,
                        onLoggedIn = { if (!nav.popBackStack()) nav.restartAt(Routes.HALL) },
                        onGoRegister = { nav.navigate(Routes.REGISTER) },
                        onGoReset = { nav.navigate(Routes.RESET_PASSWORD) })
                }
                composable(Routes.REGISTER) {
                    RegisterScreen(container.repository, container.authStore, onBack = back,
                        onGoLogin = { nav.popBackStack(Routes.LOGIN, false) || nav.popBackStack() },
                        onRegistered = { nav.restartAt(Routes.ONBOARDING) })
                }
                composable(Routes.RESET_PASSWORD) {
                    ResetPasswordScreen(container.repository, container.authStore, onBack = back,
                        onReset = { nav.popBackStack(Routes.LOGIN, false) || nav.popBackStack() })
                }
                composable(Routes.ONBOARDING) {
                    OnboardingScreen(container.repository, container.authStore, onDone = { nav.restartAt(Routes.HALL) })
                }
                composable(Routes.HALL) {
                    HallScreen(container.api, loggedIn, onLogin = toLogin, onOpenCard = openCard, onOpenUser = openUser,
                        onCreate = { nav.navigate(Routes.CREATE) })
                }
                composable("${Routes.CARD}/{id}") { e ->
                    CardDetailScreen(container, e.longArg("id") ?: 0L, loggedIn, userId, onBack = back,
                        onRequireLogin = toLogin, onOpenUser = openUser,
                        onOpenChat = { convId, title, cardTitle, cardId -> nav.openChat(convId, title, cardTitle, cardId) },
                        onOpenFeedback = { nav.navigate(Routes.FEEDBACK) },
                        onCardChanged = { container.cardsVersion.value++ },
                        onDeleted = { container.cardsVersion.value++; nav.popBackStack() })
                }
                composable(Routes.CHAT_LIST) {
                    if (!loggedIn) GuestGate("登录后查看消息", "对方同意你的意向后，可以在这里私聊", toLogin)
                    else ChatListScreen(container,
                        onOpenConversation = { nav.openChat(it.id, it.otherNickname, it.cardTitle, it.cardId, it.status) },
                        onOpenUser = openUser)
                }
                composable(Routes.CREATE) {
                    if (!loggedIn) GuestGate("登录后发布需求", "说说你需要什么，附近的人会来帮忙", toLogin)
                    else CreateCardScreen(container.cardPublisher, onBack = back,
                        onPublishing = { nav.navigate(Routes.PUBLISH_RESULT) })
                }
                composable(Routes.PUBLISH_RESULT) {
                    PublishResultScreen(container.cardPublisher, onOpenCard = openCard,
                        onOpenMyCards = { nav.navigate(Routes.MY_CARDS) },
                        onBackToHall = { nav.popBackStack(Routes.HALL, false) },
                        onEditAgain = { nav.popBackStack(Routes.CREATE, false) },
                        onOpenFeedback = { nav.navigate(Routes.FEEDBACK) })
                }
                composable(Routes.ME) {
                    if (!loggedIn) GuestGate("登录后查看我的", "管理你发布的需求、意向和反馈", toLogin)
                    else MeScreen(container.repository, container.authStore,
                        onOpenCards = { nav.navigate(Routes.MY_CARDS) },
                        onOpenInterests = { nav.navigate(Routes.MY_INTERESTS) },
                        onOpenReceivedInterests = { nav.navigate(Routes.RECEIVED_INTERESTS) },
                        onOpenReceivedComments = { nav.navigate(Routes.RECEIVED_COMMENTS) },
                        onOpenFeedback = { nav.navigate(Routes.FEEDBACK) },
                        onOpenMyFeedback = { nav.navigate(Routes.MY_FEEDBACK) },
                        onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                        onOpenDevices = { nav.navigate(Routes.DEVICES) },
                        onLoggedOut = {})
                }
                composable(Routes.SETTINGS) {
                    SettingsScreen(container, onBack = back,
                        onOpenDevices = { nav.navigate(Routes.DEVICES) },
                        onOpenDeleteAccount = { nav.navigate(Routes.DELETE_ACCOUNT) },
                        onLoggedOut = {})
                }
                composable(Routes.DEVICES) { DevicesScreen(container.api, container.authStore, onBack = back) }
                composable(Routes.DELETE_ACCOUNT) { DeleteAccountScreen(container.api, container.authStore, onBack = back) }
                composable(Routes.FEEDBACK) {
                    FeedbackScreen(container.api, container.repository, onBack = back,
                        onOpenMyFeedback = { nav.navigate(Routes.MY_FEEDBACK) { popUpTo(Routes.FEEDBACK) { inclusive = true } } })
                }
                composable(Routes.MY_FEEDBACK) {
                    MyFeedbackScreen(container.api, onBack = back, onNewFeedback = { nav.navigate(Routes.FEEDBACK) })
                }
                composable("${Routes.USER}/{id}") { e ->
                    UserProfileScreen(container.api, e.longArg("id") ?: 0L, onBack = back, onOpenCard = openCard,
                        onOpenChat = { nav.openChat(it) })
                }
                composable(Routes.MY_CARDS) {
                    MyCardsScreen(container.api, container.cardsVersion, onBack = back, onOpenCard = openCard,
                        onCreate = { nav.navigate(Routes.CREATE) })
                }
                composable(Routes.MY_INTERESTS) {
                    MyInterestsScreen(container.api, onBack = back, onOpenCard = openCard,
                        onOpenChat = { convId, cardTitle -> nav.openChat(convId, cardTitle = cardTitle) },
                        onGoHall = { nav.openTab(Routes.HALL) })
                }
                composable(Routes.RECEIVED_INTERESTS) {
                    ReceivedInterestsScreen(container.api, container.realtime, onBack = back, onOpenCard = openCard,
                        onOpenChat = { convId, userName -> nav.openChat(convId, title = userName) },
                        onOpenUser = openUser)
                }
                composable(Routes.RECEIVED_COMMENTS) {
                    ReceivedCommentsScreen(container.api, container.realtime, onBack = back, onOpenCard = openCard,
                        onOpenUser = openUser)
                }
                composable(
                    CONVERSATION_ROUTE,
                    arguments = listOf("title", "cardTitle", "cardId", "status").map {
                        navArgument(it) { type = NavType.StringType; nullable = true }
                    },
                ) { e ->
                    ChatDetailScreen(container, e.longArg("convId") ?: 0L,
                        title = e.arguments?.getString("title"),
                        cardTitle = e.arguments?.getString("cardTitle"),
                        cardId = e.longArg("cardId"),
                        initialStatus = e.arguments?.getString("status")?.toIntOrNull(),
                        onBack = back, onOpenCard = openCard, onOpenUser = openUser)
                }
            }
            if (route in TABS) {
                NavigationBar {
                    TabItem("大厅", Icons.Outlined.Home, route == Routes.HALL) { nav.openTab(Routes.HALL) }
                    TabItem("发布", Icons.Outlined.AddCircleOutline, false) { nav.navigate(Routes.CREATE) }
                    TabItem("消息", Icons.Outlined.ChatBubbleOutline, route == Routes.CHAT_LIST) { nav.openTab(Routes.CHAT_LIST) }
                    TabItem("我的", Icons.Outlined.Person, route == Routes.ME) { nav.openTab(Routes.ME) }
                }
            }
        }
        AppNoticeHost(Modifier.align(Alignment.TopCenter).statusBarsPadding()) { action ->
            when (action) {
                is AppNoticeAction.Conversation -> nav.openChat(action.convId, action.title, action.cardTitle, action.cardId)
                is AppNoticeAction.Card -> openCard(action.cardId)
                AppNoticeAction.ReceivedInterests -> nav.navigate(Routes.RECEIVED_INTERESTS)
                AppNoticeAction.ReceivedComments -> nav.navigate(Routes.RECEIVED_COMMENTS)
                AppNoticeAction.MyCards -> nav.navigate(Routes.MY_CARDS)
            }
        }
        updateState.update?.let { UpdateDialog(it, onDismiss = updates::dismiss) }
    }
}

@Composable
private fun RowScope.TabItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    NavigationBarItem(selected = selected, onClick = onClick, icon = { Icon(icon, null) }, label = { Text(label) })
}
