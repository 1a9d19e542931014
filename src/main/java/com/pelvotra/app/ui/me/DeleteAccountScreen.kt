/*
 * Shows the account deletion screen: a list of consequences, a confirmation field, a masked
 * password field, an error line and a submit button. The typed text lives in local Compose state,
 * while the request and its error go through a DevicesViewModel built from the passed ApiService
 * and AuthStore. The button stays disabled until both fields pass their checks. Pressing it hands
 * the password to deleteAccount, and the screen learns the outcome only through the view model's
 * state.
 */
package com.pelvotra.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.FieldLabel
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.tertiaryText

@Composable
fun DeleteAccountScreen(
    api: ApiService,
    authStore: AuthStore,
    onBack: () -> Unit
) {
    // viewModel caches the instance in the current ViewModelStoreOwner, so this factory runs only
    // on first creation. Later recompositions get that same instance even if api or authStore
    // differ.
    val vm = viewModel<DevicesViewModel>(factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because the factory returns a DevicesViewModel whatever modelClass
        // is asked for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DevicesViewModel(api, authStore) as T
        }
    })
    // Collecting the state makes the screen recompose on each emission, which is how a new error
    // message appears.
    val state by vm.state.collectAsState()
    // remember keeps both inputs across recompositions but not across a configuration change such
    // as rotation, which clears them.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppTopBar("注销账号", onBack)
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(12.dp))
            Text(
                "注销后：",
                color = ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            // These four consequences are fixed text in the screen, not values read from the
            // server.
            listOf("所有需求立即下架", "所有会话立即关闭", "15 天后删除个人信息", "30 天内不能重新注册").forEach {
                Text(
                    "· $it",
                    color = secondaryText,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            Spacer(Modifier.height(24.dp))
            FieldLabel("输入「注销」确认", true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it.take(2) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("注销", color = tertiaryText, fontSize = 15.sp) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = softBackground,
                    unfocusedContainerColor = softBackground,
                    focusedBorderColor = ink,
                    unfocusedBorderColor = Color.Transparent
                ),
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(16.dp))
            FieldLabel("当前密码", true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("••••••••", color = tertiaryText, fontSize = 15.sp) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = softBackground,
                    unfocusedContainerColor = softBackground,
                    focusedBorderColor = ink,
                    unfocusedBorderColor = Color.Transparent
                ),
                shape = RoundedCornerShape(12.dp)
            )
            // The spacer sits inside let, so no gap is left while state.error is null.
            state.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
            PrimaryButton(
                text = "注销账号",
                modifier = Modifier.fillMaxWidth(),
                enabled = confirm == "注销" && password.isNotBlank()
            ) {
                // The trailing lambda is empty, so the screen takes no step of its own after the
                // call and relies on state to show any error.
                vm.deleteAccount(password) {}
            }
            Spacer(Modifier.height(10.dp))
            // Fixed warning that deletion cannot be undone, placed under the button.
            Text(
                "注销后无法恢复，请确认已备份需要保留的信息。",
                color = tertiaryText,
                fontSize = 12.sp
            )
        }
    }
}
