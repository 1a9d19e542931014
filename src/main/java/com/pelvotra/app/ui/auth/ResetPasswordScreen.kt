/*
 * Lets a user reset their password with a code sent to their school email. The typed prefix is
 * joined to a fixed domain suffix to form the address. The send button opens CaptchaDialog, and a
 * verified captcha token is passed to sendResetCode. The submit button calls resetPassword with
 * the email, code and both passwords, and onReset runs on success. Form fields live in local
 * remembered state, while countdown, loading, error and devCode come from the AuthViewModel's
 * state flow.
 */
package com.pelvotra.app.ui.auth

import androidx.compose.foundation.background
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
import com.pelvotra.app.ui.theme.tertiaryText

@Composable
fun ResetPasswordScreen(
    repository: AppRepository,
    authStore: AuthStore,
    onBack: () -> Unit,
    onReset: () -> Unit
) {
    // The factory builds an AuthViewModel from repository and authStore. viewModel() calls it only
    // when the current ViewModelStoreOwner holds no instance yet, so later recompositions reuse
    // the same view model.
    val viewModel: AuthViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // create is generic over T, so returning AuthViewModel needs an unchecked cast. It
            // ignores modelClass and always builds an AuthViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AuthViewModel(repository, authStore) as T
        }
    )
    // Each new emission of the view model's state recomposes the screen, which refreshes the
    // countdown, loading, error and devCode parts.
    val state by viewModel.state.collectAsState()
    // These values survive recomposition because of remember, but they are not saved across
    // configuration changes or process death.
    var prefix by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showCaptcha by remember { mutableStateOf(false) }
    // A blank prefix yields an empty email, and that empty value disables both the send and submit
    // buttons. For example, "  student01 " becomes "student01" followed by the suffix.
    val email = if (prefix.trim().isBlank()) "" else "${prefix.trim()}@webmail.hzau.edu.cn"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .imePadding()
    ) {
        AppTopBar("重置密码", onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(10.dp))
            Text("用注册时的学校邮箱验证身份", color = tertiaryText, fontSize = 13.sp)
            Spacer(Modifier.height(22.dp))
            FieldLabel("学校邮箱前缀", required = true)
            Spacer(Modifier.height(8.dp))
            AuthField(
                value = prefix,
                onValueChange = { prefix = it.filter { ch -> ch.isLetterOrDigit() || ch in "._-" }.take(64); viewModel.clearError() },
                placeholder = "例如 student01",
                keyboardType = KeyboardType.Text,
                supportingText = "@webmail.hzau.edu.cn"
            )
            if (email.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("将验证：$email", color = accentDeep, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            // While the view model counts down, the button label shows the seconds left instead of
            // the send prompt.
            val countdownText = when {
                state.countdown > 0 -> "${state.countdown}s 后重发"
                else -> "发送验证码"
            }
            SecondaryButton(
                text = countdownText,
                onClick = { showCaptcha = true },
                enabled = state.countdown == 0 && !state.loading && email.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(18.dp))
            FieldLabel("验证码", required = true)
            Spacer(Modifier.height(8.dp))
            AuthField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                placeholder = "6 位验证码",
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Next
            )
            Spacer(Modifier.height(18.dp))
            FieldLabel("新密码", required = true)
            Spacer(Modifier.height(8.dp))
            AuthField(
                value = newPassword,
                onValueChange = { newPassword = it.take(32); viewModel.clearError() },
                placeholder = "8–32 位，包含字母和数字",
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Next
            )
            Spacer(Modifier.height(18.dp))
            FieldLabel("确认新密码", required = true)
            Spacer(Modifier.height(8.dp))
            AuthField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it.take(32); viewModel.clearError() },
                placeholder = "再次输入新密码",
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Done
            )
            // devCode is shown only when the state carries one.
            state.devCode?.let {
                Spacer(Modifier.height(10.dp))
                Text("开发环境验证码：$it", color = tertiaryText, fontSize = 12.sp)
            }
            state.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(28.dp))
            // The confirmation field is not part of this check. It is passed to resetPassword
            // along with newPassword.
            val canSubmit = email.isNotBlank() && code.length == 6 && newPassword.isNotBlank()
            PrimaryButton(
                text = "重置密码",
                onClick = {
                    viewModel.resetPassword(
                        email = email,
                        code = code,
                        password = newPassword,
                        confirm = confirmPassword,
                        onSuccess = onReset
                    )
                },
                enabled = canSubmit,
                loading = state.loading,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is drawn outside the scrolling column. On verification it closes first, then
    // requests a code for the email and the returned captcha token.
    if (showCaptcha) {
        CaptchaDialog(
            api = repository.api,
            purpose = "reset_password",
            onDismiss = { showCaptcha = false },
            onVerified = { captchaToken ->
                showCaptcha = false
                viewModel.sendResetCode(email, captchaToken)
            }
        )
    }
}
