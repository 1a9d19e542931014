package com.pelvotra.app.ui.auth

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.CaptchaChallenge
import kotlinx.coroutines.CoroutineScope

/**
 * Function object that fetches a new challenge for purpose through loadChallenge, handing it the
 * shared loading, error, image-ready, challenge and slider states.
 */
internal class CaptchaRetryAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val imageError: MutableState<String?>,
    private val backgroundReady: MutableState<Boolean>,
    private val pieceReady: MutableState<Boolean>,
    private val challenge: MutableState<CaptchaChallenge?>,
    private val sliderPx: MutableState<Float>,
    private val api: ApiService,
    private val purpose: String
) : () -> Unit {
    override fun invoke() {
        loadChallenge(scope, loading, error, imageError, backgroundReady, pieceReady, challenge, sliderPx, api, purpose)
    }
}
