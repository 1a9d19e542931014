package com.pelvotra.app.ui.me

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.Session
import com.pelvotra.app.data.dayAndTime
import com.pelvotra.app.rememberVM
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.components.StatusBanner
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.accentSoft
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText

/** 安全中心：登录设备列表，可下线单个设备或退出全部设备。 */
@Composable
fun DevicesScreen(
    api: ApiService,
    authStore: AuthStore,
    onBack: () -> Unit,
) {
    val vm = rememberVM("devices") { DevicesViewModel(api, authStore) }
    val state by vm.state.collectAsState()
    var revokeTarget by remember { mutableStateOf<Session?>(null) }
    var confirmAll by remember { mutableStateOf(false) }

    // A model kept from an earlier visit reloads, so the list is fresh on every entry.
    LaunchedEffect(Unit) { if (!state.loading) vm.load() }

    Column(Modifier.fillMaxSize().background(background)) {
        AppTopBar("登录设备", onBack)
        if (state.error != null && state.sessions.isNotEmpty()) {
            StatusBanner(message = state.error ?: "", isError = true)
        }
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", fontSize = 13.sp, color = tertiaryText)
            }
            state.sessions.isEmpty() -> ErrorState(state.error ?: "没有登录设备") { vm.load() }
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(state.sessions, key = { it.sid }) { session ->
                    SessionCard(session, onRevoke = { revokeTarget = session })
                }
                item {
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("退出所有设备", Modifier.fillMaxWidth()) { confirmAll = true }
                    Spacer(Modifier.height(8.dp))
                    Text("包括本机在内的所有设备都会退出登录。", fontSize = 12.sp, color = tertiaryText)
                }
            }
        }
    }

    revokeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { revokeTarget = null },
            confirmButton = {
                TextButton(onClick = { revokeTarget = null; vm.revoke(target.sid) }) { Text("下线", color = danger) }
            },
            dismissButton = { TextButton(onClick = { revokeTarget = null }) { Text("取消") } },
            title = { Text("下线该设备？") },
            text = { Text("该设备需要重新登录才能继续使用。") },
        )
    }

    if (confirmAll) {
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            confirmButton = {
                TextButton(onClick = { confirmAll = false; vm.revokeAll() }) { Text("全部退出", color = danger) }
            },
            dismissButton = { TextButton(onClick = { confirmAll = false }) { Text("取消") } },
            title = { Text("退出所有设备？") },
            text = { Text("包括本机在内的所有设备都会退出登录，需要重新登录。") },
        )
    }
}

@Composable
private fun SessionCard(session: Session, onRevoke: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceWhite,
        border = BorderStroke(1.dp, line),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    session.platform?.takeIf { it.isNotBlank() } ?: "未知平台",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ink,
                )
                if (session.current) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "当前设备",
                        fontSize = 11.sp,
                        color = accentDeep,
                        modifier = Modifier
                            .background(accentSoft, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                Spacer(Modifier.weight(1f))
                if (!session.current) {
                    SecondaryButton("下线", onClick = onRevoke)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text("设备 ${session.deviceId ?: "未知"}", fontSize = 12.sp, color = secondaryText)
            Spacer(Modifier.height(2.dp))
            Text("登录于 ${dayAndTime(session.createdAt)}", fontSize = 12.sp, color = tertiaryText)
            Text("最近活跃 ${dayAndTime(session.lastActiveAt)}", fontSize = 12.sp, color = tertiaryText)
            Text("到期 ${dayAndTime(session.expiresAt)}", fontSize = 12.sp, color = tertiaryText)
        }
    }
}
