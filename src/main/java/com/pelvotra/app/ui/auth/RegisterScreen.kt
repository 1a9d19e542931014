/*
 * A two-step registration form: step 1 collects a username and password and checks them locally,
 * and step 2 builds a school email address from a prefix, requests a verification code and submits
 * everything through AuthViewModel. Form input lives in remembered composable state, while
 * loading, countdown, error and devCode come from the view model's state flow. The send-code
 * button only opens a captcha dialog, and the dialog's ticket callback is what calls sendCode.
 * Registration can then be submitted once a 6-digit code is entered.
 */
package com.pelvotra.app.ui.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.FieldLabel
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.tertiaryText

@Composable
fun RegisterScreen(
    repository: AppRepository,
    authStore: AuthStore,
    onBack: () -> Unit,
    onGoLogin: () -> Unit,
    onRegistered: () -> Unit
) {
    // The factory ignores modelClass and always builds an AuthViewModel from the passed repository
    // and authStore, so the cast is unchecked. viewModel() only calls create when this owner has
    // no instance yet, so the same model survives recomposition.
    val model: AuthViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(repository, authStore) as T
    })
    val uiState by model.state.collectAsState()
    // step is only ever 1 or 2. All field state is declared above the branch, so returning from
    // step 2 to step 1 shows the values typed earlier.
    var step by remember { mutableStateOf(1) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var emailPrefix by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    var showCaptcha by remember { mutableStateOf(false) }
    // The prefix is trimmed and the fixed school domain is appended. For example, " student01 "
    // becomes "student01@" plus the domain. A blank prefix yields "", which disables both the
    // send-code and register buttons.
    val email = emailPrefix.trim().takeIf { it.isNotBlank() }?.let { "$it@webmail.hzau.edu.cn" }.orEmpty()

    Column(Modifier.fillMaxSize().background(background).imePadding()) {
        // On step 2, back only returns to step 1. On step 1 it leaves the screen through onBack.
        AppTopBar("注册", { if (step == 2) step = 1 else onBack() })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Text("$step/2", color = accentDeep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(if (step == 1) "设置账号" else "绑定学校邮箱", color = ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(24.dp))
            if (step == 1) {
                FieldLabel("用户名", required = true)
                Spacer(Modifier.height(8.dp))
                // Every field edit clears localError, so a stale validation message disappears as
                // soon as the user types.
                AuthField(username, { username = it; localError = null }, "4–20 位字母、数字或下划线")
                Spacer(Modifier.height(18.dp))
                FieldLabel("密码", required = true)
                Spacer(Modifier.height(8.dp))
                AuthField(password, { password = it; localError = null }, "8–32 位，字母加数字", KeyboardType.Password, true)
                Spacer(Modifier.height(18.dp))
                FieldLabel("确认密码", required = true)
                Spacer(Modifier.height(8.dp))
                AuthField(confirm, { confirm = it; localError = null }, "再次输入密码", KeyboardType.Password, true, ImeAction.Done)
                // Only the local error is shown on step 1. View-model errors appear on step 2.
                localError?.let { Spacer(Modifier.height(12.dp)); Text(it, color = danger, fontSize = 13.sp) }
                Spacer(Modifier.height(28.dp))
                // Checks run in order and the first failure wins. For example, username "ab"
                // reports the username rule even if the passwords also differ.
                PrimaryButton("下一步", modifier = Modifier.fillMaxWidth(), onClick = {
                    localError = when {
                        // The username is trimmed before matching. Only ASCII letters, digits and
                        // underscore are allowed, at 4 to 20 characters.
                        !Regex("^[A-Za-z0-9_]{4,20}$").matches(username.trim()) -> "用户名为 4–20 位字母、数字或下划线"
                        // The lookaheads require at least one ASCII letter and one digit within 8
                        // to 32 characters of any kind. "password1" passes and "12345678" fails.
                        !Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,32}$").matches(password) -> "密码需为 8–32 位，且包含字母和数字"
                        // This is reached only after both patterns match.
                        password != confirm -> "两次输入的密码不一致"
                        else -> null
                    }
                    if (localError == null) step = 2
                })
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TextButton(onClick = onGoLogin) { Text("已有账号？登录", color = accentDeep, fontSize = 14.sp) } }
            } else {
                FieldLabel("学校邮箱前缀", required = true)
                Spacer(Modifier.height(8.dp))
                AuthField(
                    value = emailPrefix,
                    onValueChange = { emailPrefix = it.filter { c -> c.isLetterOrDigit() || c in "._-" }.take(64); localError = null },
                    placeholder = "例如 student01",
                    keyboardType = KeyboardType.Text,
                    supportingText = "@webmail.hzau.edu.cn"
                )
                if (email.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text("将绑定：$email", color = accentDeep, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                val context = LocalContext.current
                Text(
                    "还没有学校邮箱？先到 webmail.hzau.edu.cn 注册，验证码会发到这个邮箱。",
                    color = accentDeep,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.clickable {
                        // This opens the mail site with ACTION_VIEW, using the context captured
                        // during composition.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://webmail.hzau.edu.cn/")))
                    }
                )
                Spacer(Modifier.height(10.dp))
                // The label shows the remaining countdown seconds. The button is enabled only when
                // the countdown is 0, nothing is loading and the email is non-blank. Clicking it
                // opens the captcha rather than sending directly.
                SecondaryButton(
                    if (uiState.countdown > 0) "${uiState.countdown}s 后重发" else "发送验证码",
                    Modifier.fillMaxWidth(),
                    enabled = uiState.countdown == 0 && !uiState.loading && email.isNotBlank(),
                    onClick = { showCaptcha = true }
                )
                Spacer(Modifier.height(18.dp))
                FieldLabel("验证码", required = true)
                Spacer(Modifier.height(8.dp))
                // Only digits are kept, up to 6, so pasting "12a345678" leaves "123456".
                AuthField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = "6 位验证码",
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                )
                // This is shown only when the view model's state carries a devCode.
                if (uiState.devCode != null) {
                    Spacer(Modifier.height(8.dp))
                    Text("开发环境验证码：${uiState.devCode}", color = tertiaryText, fontSize = 12.sp)
                }
                // Local validation errors take precedence over errors from the view model
                (localError ?: uiState.error)?.let { Spacer(Modifier.height(12.dp)); Text(it, color = danger, fontSize = 13.sp) }
                Spacer(Modifier.height(28.dp))
                // Step-1 fields are not rechecked here, because step 2 is only reachable after
                // they pass. onRegistered is handed to register as its completion callback.
                PrimaryButton(
                    "完成注册",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() && code.length == 6,
                    loading = uiState.loading,
                    onClick = { model.register(username, password, email, code, username, onRegistered) }
                )
                Spacer(Modifier.height(12.dp))
                Text("仅支持 @webmail.hzau.edu.cn", color = tertiaryText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The dialog is placed after the Column so it draws over the form. Dismissing it just hides
    // it.
    if (showCaptcha) CaptchaDialog(repository.api, "register", { showCaptcha = false }) { ticket ->
        showCaptcha = false
        // The dialog is hidden before sendCode runs, and the email current at that moment is
        // paired with the captcha ticket.
        model.sendCode(email, ticket)
    }
}
