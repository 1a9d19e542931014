/*
 * Shows an update prompt that downloads the new APK inside the app and then hands it to the system
 * installer, with a browser download as the fallback. The download, install and browser steps are
 * local functions that change a few remembered state values. The dialog body, button labels and
 * click actions are all derived from those values each time it recomposes. The flow runs
 * permission check, then download, then install, and any step can switch to showing an error.
 */
package com.pelvotra.app.ui.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.pelvotra.app.BuildConfig
import com.pelvotra.app.data.ApkDownloader
import com.pelvotra.app.data.UpdateInfo
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.tertiaryText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 版本更新弹窗。在 App 内下载 APK 后由用户点击「安装」拉起系统安装器；
 * 缺少安装权限或下载出错时，可改用浏览器下载。
 *
 * 强制更新（[UpdateInfo.force]）时无法关闭弹窗；下载期间不能取消。
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val force = info.force
    // The scope belongs to this composition, so it is cancelled when the dialog leaves the screen,
    // and any running download is cancelled with it.
    val scope = rememberCoroutineScope()

    /** 下载进度 [0,1]；null = 尚未开始。 */
    var progress by remember { mutableStateOf<Float?>(null) }
    // While true, the confirm button is disabled and every dismiss path is ignored.
    var downloading by remember { mutableStateOf(false) }
    // Once non-null, the title, confirm label and confirm action all switch to install mode.
    var downloaded by remember { mutableStateOf<File?>(null) }
    // A non-null value exposes the browser button even during a forced update, so the user is
    // never stuck.
    var error by remember { mutableStateOf<String?>(null) }
    /** 是否需要先去系统设置打开「允许安装未知来源应用」。 */
    var needInstallPermission by remember { mutableStateOf(false) }

    // Any failure to open the URL is swallowed, and the dialog closes only for optional updates.
    fun openBrowser() {
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
            )
        }
        if (!force) onDismiss()
    }

    // Launch failures are turned into the error text rather than thrown. Because the downloaded
    // file is kept, the confirm button still reads "install" and a tap retries the installer.
    fun install(file: File) {
        val result = runCatching {
            val authority = "${ctx.packageName}.fileprovider"
            // This throws if no FileProvider with this authority covers the file. The runCatching
            // above catches it and it ends up in the error message.
            val uri = FileProvider.getUriForFile(ctx, authority, file)
            // The read grant lets the installer open the content URI. The new-task flag is there
            // because the call is made through a plain Context.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    )
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
            )
        }
        result.exceptionOrNull()?.let {
            error = "无法拉起安装器：${it.message ?: "未知错误"}"
        }
    }

    fun startDownload() {
        // The permission check comes first and nothing else is reset here, so an earlier error or
        // file stays until the user returns from settings.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            needInstallPermission = true
            return
        }
        // State is reset before the coroutine starts so that the next frame shows the bar at 0%
        // instead of a stale error or file.
        needInstallPermission = false
        error = null
        downloaded = null
        progress = 0f
        downloading = true
        scope.launch {
            val result = runCatching {
                // The progress callback posts each fraction to the main thread as its own
                // coroutine, so updates arrive asynchronously.
                ApkDownloader.download(
                    ctx,
                    info.downloadUrl,
                    info.version,
                    { p ->
                        // 切到主线程更新状态
                        scope.launch(Dispatchers.Main) { progress = p }
                    },
                )
            }
            result.onSuccess { file ->
                downloaded = file
                // Progress is forced to 1 on success in case the last callback reported less.
                progress = 1f
            }
            // An exception with no message falls back to the generic retry text.
            result.exceptionOrNull()?.let { error = it.message ?: "下载失败，请稍后重试" }
            // This is reached on both success and failure, which re-enables the buttons either
            // way.
            downloading = false
        }
    }

    AlertDialog(
        onDismissRequest = {
            if (!downloading && !force) onDismiss()
        },
        title = {
            Text(
                text = if (downloaded != null) "更新已下载" else "发现新版本 ${info.title}"
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = if (force) "必须更新后才能继续使用" else "建议更新到最新版本",
                    color = if (force) danger else tertiaryText,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "当前版本：${BuildConfig.VERSION_NAME}",
                    color = tertiaryText,
                    fontSize = 13.sp
                )
                // Notes that are blank or contain the U+FFFD replacement character are hidden
                // entirely.
                val notes = info.notes?.takeIf { it.isNotBlank() && !it.contains('\uFFFD') }
                if (notes != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = notes,
                        color = secondaryText,
                        fontSize = 14.sp
                    )
                }
                // Status lines take priority in this order: permission, then error, then finished
                // file, then progress. For example, a failure at 40% shows only the error, even
                // though progress is still 0.4.
                if (needInstallPermission) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "需要允许狮山见安装应用。也可以改用浏览器下载。",
                        color = danger,
                        fontSize = 13.sp
                    )
                } else if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = error ?: "",
                        color = danger,
                        fontSize = 13.sp
                    )
                } else if (downloaded != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "下载完成，点击「安装」继续。",
                        color = secondaryText,
                        fontSize = 13.sp
                    )
                } else if (downloading || progress != null) {
                    Spacer(Modifier.height(12.dp))
                    ProgressBar(fraction = progress)
                    Spacer(Modifier.height(6.dp))
                    // A local copy allows the null check. For example, 0.437 becomes 43% because
                    // toInt truncates.
                    val pct = progress
                    Text(
                        text = if (pct == null) "正在下载…"
                               else "已下载 ${(pct * 100).toInt()}%",
                        color = tertiaryText,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    when {
                        // This opens the per-app unknown-sources screen and clears the flag at
                        // once, so the next tap runs startDownload, which checks the permission
                        // again.
                        needInstallPermission -> {
                            runCatching {
                                ctx.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${ctx.packageName}")
                                    )
                                )
                            }
                            needInstallPermission = false
                        }
                        // The file must still exist on disk. If it has been deleted, the tap falls
                        // through to a fresh download.
                        downloadedFileReady(downloaded) -> install(downloaded!!)
                        else -> startDownload()
                    }
                }
            ) {
                // The order matches the click branches above, with the downloading label covering
                // the disabled state.
                Text(
                    when {
                        needInstallPermission -> "去设置"
                        downloaded != null -> "安装"
                        downloading -> "下载中…"
                        error != null -> "重试"
                        else -> "立即更新"
                    },
                    color = accentDeep
                )
            }
        },
        dismissButton = {
            // 强制更新且没有出错时不提供关闭入口
            if (!force || needInstallPermission || error != null) {
                // With an error or missing permission, this button opens the browser. Otherwise it
                // closes the dialog, but only when no download is running.
                TextButton(
                    onClick = {
                        if (needInstallPermission || error != null) openBrowser()
                        else if (!downloading) onDismiss()
                    }
                ) {
                    Text(
                        text = when {
                            needInstallPermission || error != null -> "浏览器下载"
                            downloading -> "请稍候"
                            else -> "稍后"
                        },
                        color = ink
                    )
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force
        )
    )
}

/**
 * A non-null reference alone is not enough, because the file may have been removed since it was
 * downloaded.
 */
private fun downloadedFileReady(file: File?): Boolean = file != null && file.exists()

/**
 * 简易进度条。fraction == null 时只显示底条。
 */
@Composable
private fun ProgressBar(fraction: Float?) {
    val shape = CircleShape
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(softBackground, shape)
    ) {
        // A null fraction draws only the track. Values outside 0 to 1 are clamped, so 1.2 fills
        // the full width.
        if (fraction != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(6.dp)
                    .background(accentDeep, shape)
            )
        }
    }
}
