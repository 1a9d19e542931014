/*
 * Collects the first profile details after registration: an optional avatar, a nickname and up to
 * three interest scenes, all held in remembered Compose state. Picking an image shows it at once
 * and uploads it in its own coroutine. Both buttons go through finish, which either sends the
 * nickname and scenes or skips them, then clears the just-registered flag on the auth store.
 * onDone is called only after that whole chain succeeds; any failure shows a message on screen
 * instead.
 */
package com.pelvotra.app.ui.auth

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.ScenesRequest
import com.pelvotra.app.data.UpdateProfileRequest
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.data.scenes
import com.pelvotra.app.ui.components.FieldLabel
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.tertiaryText

import kotlinx.coroutines.launch

/**
 * 注册后的引导：设置头像（选图后立即上传）+ 昵称（最多 12 字）+ 兴趣标签多选（最多 3 个）。
 * - 「进入狮山见」→ 保存昵称/兴趣，再标记完成并回调 onDone
 * - 「跳过」→ 不改动，仅标记完成并回调 onDone
 */
@Composable
fun OnboardingScreen(
    repository: AppRepository,
    authStore: AuthStore,
    onDone: () -> Unit
) {
    // The nickname field is seeded from the session on first composition only, because the
    // remember below has no key.
    val session by authStore.session.collectAsState()
    val nickname = remember { mutableStateOf(session?.nickname.orEmpty()) }
    // Holds scene keys, not labels; being a set, a key can appear at most once.
    val selected = remember { mutableStateOf(setOf<String>()) }
    val pickedAvatar = remember { mutableStateOf<Uri?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 选好图片后立刻上传
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The preview is set before the upload starts, so it does not depend on the upload's
            // outcome. The upload does not touch the loading flag.
            pickedAvatar.value = uri
            scope.launch { runCatching { repository.uploadAvatar(uri) }.onFailure { error.value = it.friendlyMessage() } }
        }
    }

    // Every call launches a new coroutine in the screen's scope. It raises loading and clears any
    // earlier error before the requests go out.
    fun finish(skip: Boolean) {
        scope.launch {
            loading.value = true
            error.value = null
            runCatching {
                if (!skip) {
                    // For example, "  Ann " becomes "Ann", while an all-space entry becomes null,
                    // so no name is sent.
                    val name = nickname.value.trim().takeIf { it.isNotBlank() }
                    repository.api.updateProfile(UpdateProfileRequest(name, null))
                    // The scene list is always sent on this path, even when it is empty. If either
                    // request throws, the steps after it in this block are skipped.
                    repository.api.updateScenes(ScenesRequest(scenes = selected.value.toList()))
                    // The local nickname is stored only after both requests have succeeded, and only
                    // when one was sent, so it matches what the server keeps.
                    if (name != null) authStore.updateNickname(name)
                }
                // Runs on both paths, but only after the profile requests have succeeded. A
                // failure here also keeps onDone from being called.
                authStore.consumeJustRegistered() // 清除“刚注册”标记
            }.onSuccess { onDone() }.onFailure { error.value = it.friendlyMessage() }
            // Runs after either outcome, so the button leaves its loading state whether the chain
            // succeeded or failed.
            loading.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(56.dp))
        Text("先认识一下你", color = ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text("昵称和兴趣都可以随时修改", color = secondaryText, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))

        // 头像选取（点击选图）
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(softBackground)
                .clickable { avatarLauncher.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // AsyncImage loads straight from the picked content Uri, not from any server copy.
            if (pickedAvatar.value != null) {
                AsyncImage(
                    model = pickedAvatar.value,
                    contentDescription = "头像",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text("选填", color = tertiaryText, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(24.dp))
        FieldLabel("昵称")
        Spacer(Modifier.height(8.dp))
        // Input longer than 12 characters is cut to its first 12; a pasted 15-character name keeps
        // characters 1 to 12.
        AuthField(
            value = nickname.value,
            onValueChange = { nickname.value = it.take(12) },
            placeholder = "2–12 个字"
        )
        Text(
            "昵称是站内署名，可随时修改",
            modifier = Modifier.padding(top = 6.dp),
            color = tertiaryText,
            fontSize = 12.sp
        )

        Spacer(Modifier.height(24.dp))
        FieldLabel("你对什么感兴趣？")
        Spacer(Modifier.height(4.dp))
        Text("最多选 3 个", color = tertiaryText, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            scenes.forEach { scene ->
                val isOn = scene.key in selected.value
                // Once three scenes are chosen, only the unchosen chips are disabled. With keys A,
                // B and C selected, D cannot be tapped, but tapping A still removes it.
                val isDisabled = selected.value.size >= 3 && !isOn
                Box(
                    modifier = Modifier
                        .height(40.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                isOn -> accentDeep
                                // The disabled look is a half-transparent soft background; the
                                // text colour below uses tertiaryText to match.
                                isDisabled -> softBackground.copy(alpha = 0.5f)
                                else -> Color.White
                            }
                        )
                        .border(
                            1.dp,
                            if (isOn) accentDeep else line,
                            CircleShape
                        )
                        .clickable(enabled = !isDisabled) {
                            // Each tap builds a new set rather than changing the old one in place.
                            // Assigning a new value is what makes Compose recompose the chips.
                            selected.value = if (isOn) selected.value - scene.key else selected.value + scene.key
                        }
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        scene.label,
                        color = if (isOn) Color.White else if (isDisabled) tertiaryText else secondaryText,
                        fontSize = 14.sp
                    )
                }
            }
        }

        // Shows the latest error from either the avatar upload or finish. finish clears it on its
        // next run.
        if (error.value != null) {
            Spacer(Modifier.height(14.dp))
            Text(error.value.orEmpty(), color = danger, fontSize = 13.sp)
        }

        // The weighted spacer takes the remaining height of the full-size column, which pins the
        // two actions to the bottom.
        Spacer(Modifier.weight(1f))
        // The button's spinner follows the same loading flag that finish sets and then resets.
        PrimaryButton(
            text = "进入狮山见",
            onClick = { finish(skip = false) },
            loading = loading.value,
            modifier = Modifier.fillMaxWidth()
        )
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // Skipping sends no profile requests; it only clears the just-registered flag before
            // calling onDone.
            Text(
                "跳过",
                color = secondaryText,
                fontSize = 14.sp,
                modifier = Modifier.clickable { finish(skip = true) }
            )
        }
    }
}
