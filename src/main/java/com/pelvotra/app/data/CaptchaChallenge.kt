/*
 * Challenge data whose defaults are an empty id, null type, background and piece, y 0 and width
 * 320.
 */
package com.pelvotra.app.data

data class CaptchaChallenge(
    val challengeId: String = "",
    val type: String? = null,
    val background: String? = null,
    val piece: String? = null,
    val y: Int = 0,
    val width: Int = 320,
)
