package com.pelvotra.app.ui.auth

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.CaptchaChallenge
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps submitCaptcha as a no-argument function object, holding the shared Compose states so it
 * can be passed wherever a plain () -> Unit is expected.
 */
internal class CaptchaSubmitAction(
    private val maxPx: Float,
    private val scope: CoroutineScope,
    private val challenge: MutableState<CaptchaChallenge?>,
    private val verifying: MutableState<Boolean>,
    private val sliderPx: MutableState<Float>,
    private val error: MutableState<String?>,
    private val api: ApiService,
    private val onVerified: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        submitCaptcha(maxPx, scope, challenge, verifying, sliderPx, error, api, onVerified)
    }
}
