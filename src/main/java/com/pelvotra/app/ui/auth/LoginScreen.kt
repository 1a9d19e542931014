/*
 * Builds the sign-in screen in Compose: a brand header, an optional quick-login list of saved
 * accounts, username and password fields, and links to registration and password reset.
 * LoginScreen gets its AuthViewModel from a local factory, keeps the typed text in local state,
 * and reads loading and error from the model's state flow. Both the login button and tapping a
 * saved account go through model.login, passing onLoggedIn for the model to call. Saved accounts
 * are read from authStore once, off the main thread, when the screen first enters composition.
 * AuthField is the shared text input, and SavedAccountRow draws one quick-login entry.
 */
package com.pelvotra.app.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelvotra.app.R
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.SavedAccount
import com.pelvotra.app.ui.components.AvatarBlock
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.fieldShape
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(repository: AppRepository, authStore: AuthStore, onLoggedIn: () -> Unit, onGoRegister: () -> Unit, onGoReset: () -> Unit) {
    // The factory's create ignores modelClass and always builds an AuthViewModel from the given
    // repository and authStore. viewModel returns the instance already stored for the current
    // owner, so on recomposition the factory runs only if no model exists yet.
    val model: AuthViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(repository, authStore) as T
    })
    // The screen reads state.error and state.loading from this value, so each new state the model
    // emits recomposes the screen.
    val state by model.state.collectAsState()
    // remember keeps username, password and the saved-account list across recompositions. Because
    // it is remember and not rememberSaveable, they start over whenever the composition is
    // rebuilt.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var savedAccounts by remember { mutableStateOf(listOf<SavedAccount>()) }
    // LaunchedEffect(Unit) runs once per entry into composition. The store is read on
    // Dispatchers.IO and the result is assigned back in the effect's coroutine, so the quick-login
    // section stays hidden until the read finishes.
    LaunchedEffect(Unit) { savedAccounts = withContext(Dispatchers.IO) { authStore.savedAccounts() } }

    // imePadding shrinks the box by the keyboard's height and the inner Column scrolls, so the
    // form and button can still be reached while typing.
    Box(Modifier.fillMaxSize().background(background).imePadding(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(72.dp))

            // ── 品牌区 ──
            Image(
                painterResource(R.drawable.logo), "狮山见",
                Modifier.size(92.dp).clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(18.dp))
            Text("狮山见", color = ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            Text("校内连接，从一条需求开始", color = secondaryText, fontSize = 14.sp)

            Spacer(Modifier.height(36.dp))

            // ── 表单区 ──
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = surfaceWhite,
                border = BorderStroke(1.dp, line)
            ) {
                Column(Modifier.padding(20.dp)) {
                    // With no saved accounts, the whole quick-login section is skipped, including
                    // its heading and its trailing 14dp spacer.
                    if (savedAccounts.isNotEmpty()) {
                        Text("快捷登录", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        for (account in savedAccounts) {
                            SavedAccountRow(
                                account = account, onClick = {
                                    username = account.username; password = account.password
                                    model.login(account.username, account.password, onLoggedIn)
                                }, onRemove = {
                                    authStore.removeSavedAccount(account.username)
                                    savedAccounts = authStore.savedAccounts()
                                }
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        Spacer(Modifier.height(14.dp))
                    }

                    Text("用户名", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // Every keystroke clears the model's error, so a failed-login message
                    // disappears as soon as either field is edited.
                    AuthField(username, { username = it; model.clearError() }, "请输入用户名", KeyboardType.Text)
                    Spacer(Modifier.height(16.dp))

                    Text("密码", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // Only the password field sets ImeAction.Done. The username field keeps
                    // AuthField's default of Next, so the keyboard moves from username to
                    // password.
                    AuthField(password, { password = it; model.clearError() }, "请输入密码", KeyboardType.Password, isPassword = true, imeAction = ImeAction.Done)

                    // The error is drawn as plain text below the fields. AuthField never shows an
                    // error style, because it passes isError = false.
                    if (state.error != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(state.error ?: "", color = danger, fontSize = 13.sp)
                    }

                    Spacer(Modifier.height(22.dp))
                    // loading goes to PrimaryButton, and the button sends the current field values
                    // to the model exactly as typed.
                    PrimaryButton("登录", Modifier.fillMaxWidth(), loading = state.loading, onClick = { model.login(username, password, onLoggedIn) })
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = onGoRegister) { Text("还没有账号？注册", color = accentDeep, fontSize = 14.sp) }
                            TextButton(onClick = onGoReset) { Text("忘记密码？", color = tertiaryText, fontSize = 13.sp) }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Text("仅限 @webmail.hzau.edu.cn 校内邮箱注册", color = tertiaryText, fontSize = 12.sp)
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * A single-line outlined field with a placeholder and a soft background. Its border shows only
 * while focused: the focused border is ink and the unfocused border is transparent. With
 * isPassword it masks the text and adds an eye button that toggles the mask. A non-null
 * supportingText is drawn inside the field as a suffix, not below it. imeAction defaults to Next
 * and modifier defaults to full width.
 */
@Composable
fun AuthField(
    value: String, onValueChange: (String) -> Unit, placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text, isPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Next, enabled: Boolean = true,
    supportingText: String? = null, modifier: Modifier = Modifier.fillMaxWidth()
) {
    // visible is per field instance and starts false, so a password field always opens masked.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        textStyle = TextStyle(color = ink, fontSize = 15.sp),
        placeholder = { Text(placeholder, color = tertiaryText, fontSize = 14.sp) },
        trailingIcon = if (!isPassword) null else ({
            // The icon shows the action a tap will take: VisibilityOff while the text is shown,
            // Visibility while it is masked.
            IconButton({ visible = !visible }) {
                Icon(
                    if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    if (visible) "隐藏密码" else "显示密码", tint = tertiaryText
                )
            }
        }),
        // The extra text is shown as a suffix inside the field
        suffix = if (supportingText == null) null else ({
            Text(supportingText, color = secondaryText, fontSize = 13.sp)
        }),
        isError = false,
        visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true, shape = fieldShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = softBackground, unfocusedContainerColor = softBackground,
            cursorColor = ink,
            focusedBorderColor = ink, unfocusedBorderColor = Color.Transparent
        )
    )
}

@Composable
private fun SavedAccountRow(account: SavedAccount, onClick: () -> Unit, onRemove: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = softBackground) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarBlock(0, account.nickname ?: account.username, account.avatar, 34.dp)
            Spacer(Modifier.size(10.dp))
            // weight(1f) lets the name column take the free width, which pushes the remove button
            // to the row's end.
            Column(Modifier.weight(1f)) {
                Text(account.nickname?.takeIf { it.isNotBlank() } ?: account.username, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("@${account.username}", color = tertiaryText, fontSize = 11.sp)
            }
            TextButton(onRemove) { Text("移除", color = tertiaryText, fontSize = 11.sp) }
        }
    }
}
