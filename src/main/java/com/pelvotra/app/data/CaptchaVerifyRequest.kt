/*
 * Pairs a challenge id and integer x with an optional track list that defaults to null.
 */
package com.pelvotra.app.data

data class CaptchaVerifyRequest(
    val challengeId: String,
    val x: Int,
    val track: List<Int>? = null,
)
