/*
 * Request body for a challenge; purpose is "register" unless the caller gives another value.
 */
package com.pelvotra.app.data

data class CaptchaChallengeRequest(
    val purpose: String = "register",
)
