/*
 * Renders a scrollable form for writing and publishing a card, with a publish bar pinned below it.
 * CreateCardScreen keeps every field in remembered Compose state, and each input's change callback
 * trims or filters the value before storing it. When the publish button is tapped, the current
 * values go to publish. publish checks them again, builds a CreateCardRequest, passes it and the
 * local image URIs to the CardPublisher, and then calls onPublishing. SceneGrid, FormField and
 * StepperButton hold no state of their own: they receive the current value and report changes
 * through callbacks.
 */
package com.pelvotra.app.ui.create

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvotra.app.data.AppLimits
import com.pelvotra.app.data.CardPublisher
import com.pelvotra.app.data.CreateCardRequest
import com.pelvotra.app.data.scenes
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.FieldLabel
import com.pelvotra.app.ui.components.FilterPill
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.Segmented
import com.pelvotra.app.ui.components.UploadedImage
import com.pelvotra.app.ui.components.UploadedImageGrid
import com.pelvotra.app.ui.components.sceneIcon
import com.pelvotra.app.ui.theme.accent
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.accentSoft
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText

@Composable
fun CreateCardScreen(
    publisher: CardPublisher,
    onBack: () -> Unit,
    onPublishing: () -> Unit,
) {
    // Collected as state so that a change to the limits recomposes the screen. cardImageMax is
    // read both by the image label and grid and by the picker callback.
    val config by AppLimits.state.collectAsState()
    var scene by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // The empty string is the key of the "不限" pill, so that pill is the one shown as selected at
    // first, and this key is sent when nothing else is picked.
    var whenType by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    // Starts at 2. The two StepperButtons keep it between 1 and 5.
    var headcount by remember { mutableStateOf(2) }
    // The tag chips below stop new selections once 3 tags are chosen, so this set holds at most 3
    // entries.
    var tags by remember { mutableStateOf(setOf<String>()) }
    var identity by remember { mutableStateOf("nickname") }
    var commentSetting by remember { mutableStateOf("public") }
    var reward by remember { mutableStateOf("") }
    var payNote by remember { mutableStateOf("") }
    var images by remember { mutableStateOf(listOf<UploadedImage>()) }
    // The callback reads the current images, so the remaining slots are counted against what is
    // already attached. For example, with a limit of 9, 7 images attached and 4 picked, only the
    // first 2 URIs are added. Each new entry is a local-only UploadedImage keyed by
    // System.nanoTime(), and images is reassigned on every iteration.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        val remaining = (config.cardImageMax - images.size)
        uris.take(remaining).forEach { uri ->
            images = images + UploadedImage(null, null, key = System.nanoTime(), localUri = uri)
        }
    }

    // Holds the validation message from publish. It is cleared when a scene is picked or when a
    // publish attempt passes validation.
    var error by remember { mutableStateOf<String?>(null) }

    // imePadding lifts the whole column, bottom bar included, above the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .imePadding(),
    ) {
        AppTopBar(title = "发布需求", onBack = onBack)
        // weight(1f) gives the scrolling form all the space left over, which keeps the publish bar
        // below it always visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            FieldLabel("选一个场景", required = true)
            Spacer(Modifier.height(12.dp))
            // A missing scene is one of the errors publish can report, so picking a scene clears
            // any shown message.
            SceneGrid(scene) { scene = it; error = null }
            Spacer(Modifier.height(24.dp))

            FieldLabel("标题", required = true)
            Spacer(Modifier.height(8.dp))
            // take(20) cuts off typed or pasted text at 20 characters, so the counter below never
            // shows more than 20/20.
            FormField(title, { title = it.take(20) }, "一句话说清楚要做什么", singleLine = true)
            Text(
                "${title.length}/20",
                color = tertiaryText,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                textAlign = TextAlign.End,
            )
            Spacer(Modifier.height(18.dp))

            FieldLabel("补充说明（选填）")
            Spacer(Modifier.height(8.dp))
            // Same scheme as the title, with a limit of 200 characters.
            FormField(description, { description = it.take(200) }, "集合方式、希望找什么样的人…", minLines = 4)
            Text(
                "${description.length}/200",
                color = tertiaryText,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                textAlign = TextAlign.End,
            )
            Spacer(Modifier.height(18.dp))

            FieldLabel("图片（选填，最多 ${config.cardImageMax} 张）")
            Spacer(Modifier.height(8.dp))
            // Removal is by position, so the remaining images keep their order.
            UploadedImageGrid(
                items = images,
                maxCount = config.cardImageMax,
                onAdd = { picker.launch("image/*") },
                onRemove = { idx -> images = images.filterIndexed { i, _ -> i != idx } },
            )
            Text(
                "图片会经过内容审核，通过后自动展示",
                color = tertiaryText,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(18.dp))

            FieldLabel("时间（选填）")
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair is a key and a label. The key is what is stored in whenType and sent
                // in the request.
                listOf("" to "不限", "now" to "现在", "today" to "今天", "week" to "本周", "long" to "长期").forEach { (k, l) ->
                    FilterPill(label = l, active = whenType == k, onClick = { whenType = k })
                }
            }
            Spacer(Modifier.height(18.dp))

            FieldLabel("地点（选填）")
            Spacer(Modifier.height(8.dp))
            // The place name is cut to 50 characters here and trimmed later in publish.
            FormField(place, { place = it.take(50) }, "如：图书馆四楼", singleLine = true)
            Spacer(Modifier.height(18.dp))

            FieldLabel("人数（选填）")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StepperButton(Icons.Outlined.Remove, headcount > 1) { headcount -= 1 }
                Text(
                    "$headcount 人",
                    color = ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(84.dp),
                    textAlign = TextAlign.Center,
                )
                StepperButton(Icons.Filled.Add, headcount < 5) { headcount += 1 }
            }
            Spacer(Modifier.height(18.dp))

            // The reward fields appear only for the "errand" and "car" scenes. Values typed here
            // stay in state if the scene changes, but publish drops them for any other scene.
            if (scene == "errand" || scene == "car") {
                FieldLabel("费用/报酬（元）")
                Spacer(Modifier.height(8.dp))
                FormField(
                    reward,
                    { reward = it.filter(Char::isDigit).take(4) },
                    "0",
                    singleLine = true,
                    keyboardType = KeyboardType.Number,
                )
                Spacer(Modifier.height(12.dp))
                FieldLabel("结算说明")
                Spacer(Modifier.height(8.dp))
                // The settlement note is cut to 30 characters. A blank note is sent as null.
                FormField(payNote, { payNote = it.take(30) }, "如：完成后微信转账", singleLine = true)
                Spacer(Modifier.height(8.dp))
                Text("报酬私下结算，平台不收款", color = accentDeep, fontSize = 12.sp)
                Spacer(Modifier.height(18.dp))
            }

            FieldLabel("标签（选填，最多 3 个）")
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf("考研", "安静", "早起", "新手友好", "认真", "长期", "有车", "拼单", "求带", "闲聊").forEach { tag ->
                    val on = tag in tags
                    // Once 3 tags are selected, only the unselected chips are disabled. Selected
                    // chips stay clickable so they can be removed.
                    val disabled = tags.size >= 3 && !on
                    Box(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    on -> accentDeep
                                    disabled -> softBackground.copy(alpha = 0.5f)
                                    else -> surfaceWhite
                                },
                            )
                            .border(1.dp, if (on) accentDeep else line, CircleShape)
                            .clickable(enabled = !disabled) { tags = if (on) tags - tag else tags + tag }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            tag,
                            color = when {
                                on -> Color.White
                                disabled -> tertiaryText
                                else -> secondaryText
                            },
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))

            FieldLabel("展示方式")
            Spacer(Modifier.height(8.dp))
            Segmented(
                listOf("nickname" to "显示昵称", "anonymous" to "匿名"),
                identity,
                onChange = { identity = it },
            )
            Spacer(Modifier.height(18.dp))

            FieldLabel("评论区")
            Spacer(Modifier.height(8.dp))
            Segmented(
                listOf("public" to "公开", "hidden" to "不公开", "closed" to "关闭"),
                commentSetting,
                onChange = { commentSetting = it },
            )
            // The explanation appears only for the "hidden" mode. The other modes show no hint.
            if (commentSetting == "hidden") {
                Spacer(Modifier.height(8.dp))
                Text("只有你和评论者能看到评论", color = secondaryText, fontSize = 12.sp)
            }

            error?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = danger, fontSize = 13.sp)
            }

            Spacer(Modifier.height(28.dp))
        }

        // This column sits outside the scrolling column, which keeps the publish button fixed
        // while the form scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(background)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        ) {
            // Uses the same two checks as publish. The title is trimmed, so a title of only spaces
            // does not allow publishing.
            val canPublish = scene.isNotBlank() && title.trim().isNotEmpty()
            if (!canPublish) {
                // A missing scene is reported first. The title hint shows only once a scene is
                // chosen.
                Text(
                    if (scene.isBlank()) "选择场景后即可发布" else "请输入标题",
                    color = tertiaryText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            PrimaryButton(
                "发布",
                modifier = Modifier.fillMaxWidth(),
                enabled = canPublish,
            ) {
                // Passes the error state's setter as onError, so publish can show or clear the
                // message below the form.
                publish(publisher, onPublishing, scene, title, description, whenType, place, headcount, tags, identity, commentSetting, reward, payNote, images) { error = it }
            }
        }
    }
}

@Composable
private fun SceneGrid(active: String, onPick: (String) -> Unit) {
    // Splits the scenes into rows of 3. For example, 7 scenes give rows of 3, 3 and 1, and the
    // last row is padded with 2 spacers below.
    val rows = scenes.chunked(3)
    rows.forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { s ->
                val isActive = active == s.key
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isActive) accentSoft else surfaceWhite)
                        .border(
                            width = if (isActive) 2.dp else 1.dp,
                            color = if (isActive) accent else line,
                            shape = RoundedCornerShape(14.dp),
                        )
                        .clickable { onPick(s.key) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        sceneIcon(s.key),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (isActive) accentDeep else secondaryText,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        s.label,
                        color = if (isActive) ink else secondaryText,
                        fontSize = 12.sp,
                    )
                }
            }
            // 补齐最后一行的空位，保持格子宽度一致
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Passes value and onChange straight through, so length limits and digit filtering belong to the
 * caller's callback. The field has no border until focused.
 */
@Composable
private fun FormField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = false,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = tertiaryText, fontSize = 14.sp) },
        singleLine = singleLine,
        minLines = minLines,
        textStyle = TextStyle(color = ink, fontSize = 15.sp),
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = softBackground,
            unfocusedContainerColor = softBackground,
            focusedBorderColor = ink,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

@Composable
private fun StepperButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, IconButton ignores taps and the icon is drawn in tertiaryText. This is how
    // the headcount range is enforced.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(softBackground),
    ) {
        Icon(icon, contentDescription = null, tint = if (enabled) ink else tertiaryText)
    }
}

/**
 * Called only from the publish button, which is enabled only when canPublish holds. It still
 * checks the same conditions itself before building anything.
 */
private fun publish(
    publisher: CardPublisher,
    onPublishing: () -> Unit,
    scene: String,
    title: String,
    description: String,
    whenType: String,
    place: String,
    headcount: Int,
    tags: Set<String>,
    identity: String,
    commentSetting: String,
    reward: String,
    payNote: String,
    images: List<UploadedImage>,
    onError: (String?) -> Unit,
) {
    // On failure, it reports one message and returns before the request is built or onPublishing
    // runs. On success, it clears any earlier message.
    when {
        scene.isBlank() -> { onError("请选择一个场景"); return }
        title.trim().isEmpty() -> { onError("请输入标题"); return }
        else -> onError(null)
    }
    // Text fields are trimmed. An empty tag set becomes null. reward and payNote are kept only for
    // "errand" and "car": reward "" becomes null and "0042" becomes 42, and a blank payNote
    // becomes null.
    val request = CreateCardRequest(
        scene = scene,
        title = title.trim(),
        description = description.trim(),
        whenType = whenType,
        null,
        placeName = place.trim(),
        headcount = headcount,
        tags = tags.toList().ifEmpty { null },
        identity = identity,
        commentMode = commentSetting,
        reward = if (scene == "errand" || scene == "car") reward.toIntOrNull() else null,
        payNote = if (scene == "errand" || scene == "car") payNote.trim().ifBlank { null } else null,
        null,
    )
    // Only images that still have a localUri are passed to the publisher. Entries whose localUri
    // is null are left out.
    val imageUris = images.mapNotNull { it.localUri }
    publisher.publish(request, imageUris)
    // Runs right after publisher.publish returns. It does not depend on any result from that call.
    onPublishing()
}
