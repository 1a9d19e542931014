/*
 * Shows a list of image URLs as a full-screen, swipeable viewer in a dialog. Each page keeps its
 * own zoom and pan state. A custom gesture loop decides whether a touch drives the zoom or is left
 * for the pager to turn the page. A long press opens a save dialog for the current page, and the
 * page counter in the top bar follows the pager's current page.
 */
package com.pelvotra.app.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pelvotra.app.data.ApiConfig
import com.pelvotra.app.data.MediaSaver
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText

@Composable
fun ImageViewer(
    images: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Returning before any state is remembered means an empty list shows no dialog at all and
    // never calls onDismiss.
    if (images.isEmpty()) return
    val context = LocalContext.current
    // 长按图片时弹一个"保存"确认。
    var confirmSave by remember { mutableStateOf(false) }
    // Clamping keeps an out-of-range start index valid: with 3 images, 7 opens page 2 and -1 opens
    // page 0.
    val pager = rememberPagerState(initialPage = initialIndex.coerceIn(0, images.lastIndex)) {
        images.size
    }
    // 切换页面时收起保存确认。
    LaunchedEffect(pager.currentPage) { confirmSave = false }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The dark backdrop fills the whole screen because the dialog's default width limit is
        // turned off above.
        Box(Modifier.fillMaxSize().background(Color(0xFF08090D))) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                // 每张图各自持有缩放/平移。
                val scale = remember(page) { mutableFloatStateOf(1f) }
                // Keyed on page, so the zoom and pan state live only while that page is composed.
                val offset = remember(page) { mutableStateOf(Offset.Zero) }
                // The stored path goes through ApiConfig.absolute before loading, so the list may
                // hold paths that the app resolves itself.
                AsyncImage(
                    model = ApiConfig.absolute(images[page]),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The state is read inside the layer block, so zooming and panning
                            // redraw the layer without recomposing the image.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .pointerInput(Unit) {
                            // 双指缩放/平移时消费事件；单指平移只在放大后才拦截，未放大时交给 pager 翻页。
                            awaitEachGesture {
                                // With requireUnconsumed set to false, the loop starts even if
                                // another handler already consumed the press.
                                awaitFirstDown(requireUnconsumed = false)
                                val slop = viewConfiguration.touchSlop
                                var pinchedOrPanned = false
                                // Single-finger movement since the press, so a slow drag also
                                // passes the slop.
                                var travel = Offset.Zero
                                // The loop runs once per pointer event until every finger is
                                // lifted, so one pass of awaitEachGesture covers one whole
                                // gesture.
                                do {
                                    val event = awaitPointerEvent()
                                    val pressed = event.changes.count { it.pressed }
                                    val zoom = event.calculateZoom()
                                    val pan = event.calculatePan()
                                    if (pressed > 1) {
                                        // 双指：缩放 + 平移，消费事件。
                                        event.changes.forEach { it.consume() }
                                        // The scale is clamped between 1 and 4. For example, 3 ×
                                        // 1.5 gives 4.5, which becomes 4, and pinching 1 × 0.9
                                        // stays at 1.
                                        val newScale = (scale.floatValue * zoom).coerceIn(1f, 4f)
                                        scale.floatValue = newScale
                                        // At scale 1 the offset goes back to zero, so a fully
                                        // zoomed-out image is always centered. The pan is added in
                                        // screen pixels, not divided by the scale.
                                        offset.value = if (newScale == 1f) Offset.Zero else offset.value + pan
                                        pinchedOrPanned = true
                                    } else if (scale.floatValue > 1f) {
                                        // 放大时单指平移：只有越过 touch slop 后才算平移并拦截。
                                        if (!pinchedOrPanned) {
                                            // Travel adds up until it passes the slop. For
                                            // example, with a slop of 8 and three 3-pixel moves,
                                            // the third move reaches 9, and only that move's pan
                                            // is applied to the offset.
                                            travel += pan
                                            pinchedOrPanned = travel.getDistance() > slop
                                        }
                                        if (pinchedOrPanned) {
                                            event.changes.forEach { it.consume() }
                                            offset.value += pan
                                        }
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        }
                        .pointerInput(Unit) {
                            // Double tap switches between 1× and 2×. Zooming in leaves the offset
                            // as it is, which is zero after any reset to scale 1.
                            detectTapGestures(
                                onDoubleTap = {
                                    if (scale.floatValue > 1f) {
                                        scale.floatValue = 1f
                                        offset.value = Offset.Zero
                                    } else {
                                        scale.floatValue = 2f
                                    }
                                },
                                onLongPress = { confirmSave = true },
                            )
                        },
                )
            }
            // 顶栏 —— 关闭 / 页码。
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close button calls the same onDismiss as the dialog's own dismiss request,
                // such as the back button.
                Box(
                    Modifier.height(40.dp).background(Color.Black.copy(alpha = 0.35f), CircleShape)
                        .clickable(onClick = onDismiss).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = Color.White) }
                Spacer(Modifier.weight(1f))
                // The pager's page is zero-based, so the first image shows as "1 / 3".
                Text("${pager.currentPage + 1} / ${images.size}", color = Color.White, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // This fixed 40dp gap on the right follows the second weighted spacer, so the two
                // weights split only the space that is left for centering the counter.
                Spacer(Modifier.width(40.dp))
            }
            if (confirmSave) {
                // Tapping the dimmed area outside the card closes the confirmation without saving.
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
                        .clickable { confirmSave = false },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        Modifier.padding(horizontal = 32.dp).fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(20.dp))
                            .clickable(enabled = false) {}
                            .padding(22.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("保存这张图片？", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text("保存到相册，可能需要在系统相册中查看。", color = secondaryText, fontSize = 13.sp)
                        Spacer(Modifier.height(18.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            SecondaryButton("取消", Modifier.weight(1f), onClick = { confirmSave = false })
                            // The flag is cleared before the save so the dialog closes whatever
                            // the result. MediaSaver.save receives the image of the current page,
                            // and its Boolean result picks which toast is shown.
                            PrimaryButton("保存", Modifier.weight(1f), onClick = {
                                confirmSave = false
                                val ok = MediaSaver.save(context, images[pager.currentPage])
                                Toast.makeText(context, if (ok) "已开始保存" else "保存失败", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                }
            }
        }
    }
}
