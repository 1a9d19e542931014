/*
 * Shows a modal slider-puzzle check: it fetches a challenge for the given purpose, draws its
 * background and piece images stretched into a 2:1 box, and lets the user drag a round handle
 * along a track that moves the piece sideways. One pixel offset, sliderPx, drives the handle, the
 * piece position and the submitted coordinate. The measured sizes of the track and the image box
 * supply the scale factors. loadChallenge resets all state and runs on first composition and on
 * every retry or "change image" tap; submit maps the offset into the challenge's coordinate space,
 * sends it, and hands a non-blank ticket to onVerified.
 */
package com.pelvotra.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.input.pointer.pointerInput
import coil.compose.AsyncImage
import com.pelvotra.app.data.ApiConfig
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.CaptchaChallenge
import com.pelvotra.app.data.CaptchaChallengeRequest
import com.pelvotra.app.data.CaptchaVerifyRequest
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.theme.AccentDeep
import com.pelvotra.app.ui.theme.Danger
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SoftBackground
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * purpose is sent unchanged with every challenge request; onDismiss is wired to both the close
 * icon and the dialog's own dismiss request.
 */
@Composable
fun CaptchaDialog(
    api: ApiService,
    purpose: String = "register",
    onDismiss: () -> Unit,
    onVerified: (String) -> Unit
) {
    var challenge by remember { mutableStateOf<CaptchaChallenge?>(null) }
    // Starts true so the first frame shows the loading placeholder before the launched effect has
    // fetched anything.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept apart from error: it is set only by an image load failure and shown only in the overlay
    // above the puzzle.
    var imageError by remember { mutableStateOf<String?>(null) }
    // Both ready flags must be true before the drag track appears and before the submit button can
    // be enabled.
    var backgroundReady by remember { mutableStateOf(false) }
    var pieceReady by remember { mutableStateOf(false) }
    // Guards submit against a second request while one is in flight, and drives the button's
    // loading state.
    var verifying by remember { mutableStateOf(false) }
    // 滑块的横向位移（像素）
    var sliderPx by remember { mutableStateOf(0f) }
    // Initial values of 1 keep the ratio maths from dividing by zero before the first measurement;
    // every later measurement is also clamped to at least 1.
    var trackWidth by remember { mutableStateOf(1f) }
    var imageWidth by remember { mutableStateOf(1f) }
    var imageHeight by remember { mutableStateOf(1f) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val sliderWidth = 44.dp
    val sliderWidthPx = with(density) { sliderWidth.toPx() }
    // Usable handle travel, with a floor of 1 because sliderPx is divided by it. Example: a 300px
    // track with a 44dp handle at density 2 (88px) gives 212px.
    val maxSliderPx = (trackWidth - sliderWidthPx).coerceAtLeast(1f)

    // Clears all per-challenge state before fetching, so images, ready flags and the offset from
    // an old challenge never mix with a new one; on failure challenge stays null and the retry box
    // shows the error.
    fun loadChallenge() {
        scope.launch {
            loading = true
            error = null
            imageError = null
            backgroundReady = false
            pieceReady = false
            challenge = null
            sliderPx = 0f
            runCatching { api.captchaChallenge(CaptchaChallengeRequest(purpose)) }
                .onSuccess { challenge = it }
                .onFailure {
                    challenge = null
                    error = it.friendlyMessage()
                }
            loading = false
        }
    }

    fun submit() {
        // Does nothing without a loaded challenge or while a verification is already running.
        val current = challenge ?: return
        if (verifying) return
        // 将滑块进度换算为 320 宽原图上的横坐标
        val logicalTrackX = (sliderPx / maxSliderPx * (current.width - 48)).roundToInt()
        scope.launch {
            verifying = true
            error = null
            runCatching {
                api.captchaVerify(
                    CaptchaVerifyRequest(
                        challengeId = current.challengeId,
                        x = logicalTrackX.coerceIn(0, current.width - 48),
                        track = listOf(logicalTrackX)
                    )
                )
            }.onSuccess { res ->
                val ticket = res.ticket
                // A missing or blank ticket counts as a failure: the message appears under the
                // puzzle and, unlike a request failure, the slider keeps its position.
                if (!ticket.isNullOrBlank()) onVerified(ticket) else error = "验证失败，请重试"
            }.onFailure {
                error = it.friendlyMessage()
                // 请求失败时将滑块归零
                sliderPx = 0f
            }
            // Runs after either outcome, which re-enables the "change image" button.
            verifying = false
        }
    }

    // Keyed on Unit, so it runs once when the dialog enters composition, not on recomposition.
    LaunchedEffect(Unit) { loadChallenge() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(vertical = 24.dp),
            shape = RoundedCornerShape(20.dp),
            color = SurfaceWhite
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("请完成验证", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
                        Spacer(Modifier.height(4.dp))
                        Text("拖动滑块完成拼图", fontSize = 13.sp, color = SecondaryText)
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "关闭", tint = SecondaryText) }
                }
                Spacer(Modifier.height(16.dp))
                // Three states: fetching, fetch failed (challenge null, retry shown), and
                // challenge loaded.
                if (loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SoftBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("正在加载题目…", fontSize = 13.sp, color = TertiaryText)
                    }
                } else if (challenge == null) {
                    // 验证题目加载失败：显示重试入口
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SoftBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(error ?: "题目加载失败", fontSize = 13.sp, color = SecondaryText)
                            Spacer(Modifier.height(8.dp))
                            TextButton(onClick = ::loadChallenge) {
                                Text("重试", color = Ink)
                            }
                        }
                    }
                } else {
                    // Non-null here because the two earlier branches handle the loading and null
                    // cases.
                    val current = challenge!!
                    val assetsReady = backgroundReady && pieceReady
                    // 拼图块边长按原图 48/320 的比例换算到渲染宽度
                    val pieceSize = imageWidth * 48f / 320f
                    val sliderFrac = sliderPx / maxSliderPx
                    // The piece can move across the full image width minus its own size, so handle
                    // at 0 and at maxSliderPx map to the left and right edges.
                    val travel = imageWidth - pieceSize
                    // 后端返回的 y 基于 160px 高的原图，按渲染高度等比换算
                    val pieceY = current.y / 160f * imageHeight
                    // Example: sliderFrac 0.5 with travel 600 − 90 = 510 puts the piece at 255px.
                    val pieceX = sliderFrac * travel
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SoftBackground)
                            .onGloballyPositioned { coords ->
                                imageWidth = coords.size.width.toFloat().coerceAtLeast(1f)
                                imageHeight = coords.size.height.toFloat().coerceAtLeast(1f)
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = ApiConfig.absolute(current.background),
                            contentDescription = "验证背景",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                            onSuccess = { backgroundReady = true },
                            onError = {
                                imageError = "验证图片加载失败，请重试"
                            },
                        )
                        AsyncImage(
                            model = ApiConfig.absolute(current.piece),
                            contentDescription = "拼图块",
                            modifier = Modifier
                                .size(with(density) { pieceSize.toDp() })
                                .offset {
                                    IntOffset(
                                        x = pieceX.roundToInt(),
                                        y = pieceY.roundToInt()
                                    )
                                },
                            contentScale = ContentScale.FillBounds,
                            onSuccess = { pieceReady = true },
                            onError = {
                                imageError = "验证图片加载失败，请重试"
                            },
                        )
                        // Covers the puzzle until both images have loaded, showing progress or the
                        // image error with a retry.
                        if (!assetsReady) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(SoftBackground.copy(alpha = 0.92f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(imageError ?: "正在加载验证图片…", fontSize = 13.sp, color = TertiaryText)
                                    if (imageError != null) {
                                        Spacer(Modifier.height(8.dp))
                                        TextButton(onClick = ::loadChallenge) {
                                            Text("重试", color = Ink)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The drag track only exists once both images are ready, so no drag can start
                    // over an empty puzzle.
                    if (assetsReady) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(CircleShape)
                                .background(SoftBackground)
                                .onGloballyPositioned { coords ->
                                    trackWidth = coords.size.width.toFloat().coerceAtLeast(1f)
                                }
                                .pointerInput(maxSliderPx, current.challengeId) {
                                    detectHorizontalDragGestures(
                                        onDragEnd = { if (sliderPx > 0f) submit() },
                                        onHorizontalDrag = { change, dragAmount ->
                                            change.consume()
                                            sliderPx = (sliderPx + dragAmount).coerceIn(0f, maxSliderPx)
                                        }
                                    )
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .offset { IntOffset(sliderPx.roundToInt(), 0) }
                                    .size(sliderWidth)
                                    .clip(CircleShape)
                                    .background(AccentDeep),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Filled.ArrowForward, contentDescription = "拖动滑块", tint = Color.White)
                            }
                            // The hint disappears once the handle has moved more than 1px.
                            if (sliderPx <= 1f) {
                                Text(
                                    "向右拖动",
                                    modifier = Modifier.align(Alignment.Center),
                                    fontSize = 13.sp,
                                    color = TertiaryText
                                )
                            }
                        }
                    } else {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(CircleShape)
                                .background(SoftBackground),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("正在加载验证图片…", fontSize = 13.sp, color = TertiaryText)
                        }
                    }
                }
                // When challenge is null the error is already shown in the retry box, so it
                // appears here only for a loaded challenge.
                if (error != null && challenge != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(error ?: "", fontSize = 13.sp, color = Danger)
                }
                Spacer(Modifier.height(18.dp))

                // Needs a loaded challenge, both images and a moved handle; the button offers the
                // same submit as releasing the drag.
                val canSubmit = challenge != null && backgroundReady && pieceReady && sliderPx > 0f
                PrimaryButton(
                    text = "验证并发送",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                    loading = verifying,
                    onClick = ::submit
                )
                Spacer(Modifier.height(8.dp))
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Disabled during verification so the challenge cannot be replaced while its
                    // answer is being checked.
                    TextButton(onClick = ::loadChallenge, enabled = !verifying) {
                        Text("换一张", color = SecondaryText, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
