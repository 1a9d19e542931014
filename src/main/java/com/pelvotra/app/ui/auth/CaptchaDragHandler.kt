package com.pelvotra.app.ui.auth

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.CaptchaChallenge
import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handler for the captcha slider. Dragging moves sliderPx within 0..maxPx, and releasing
 * submits that position.
 */
internal class CaptchaDragHandler(
    private val maxPx: Float,
    private val scope: CoroutineScope,
    private val challenge: MutableState<CaptchaChallenge?>,
    private val verifying: MutableState<Boolean>,
    private val sliderPx: MutableState<Float>,
    private val error: MutableState<String?>,
    private val api: ApiService,
    private val onVerified: (String) -> Unit
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // Only amount.x is used, so vertical movement never moves the slider; with maxPx 300, a
        // drag of +40 from 280 stops at 300. Submission runs only on drag end, and a cancelled
        // drag submits nothing.
        detectDragGestures(
            onDrag = { change, amount ->
                change.consume()
                // Move the slider horizontally, kept within the track
                val next = (sliderPx.value + amount.x).coerceIn(0f, maxPx)
                sliderPx.value = next
            },
            onDragEnd = {
                submitCaptcha(maxPx, scope, challenge, verifying, sliderPx, error, api, onVerified)
            }
        )
    }
}
