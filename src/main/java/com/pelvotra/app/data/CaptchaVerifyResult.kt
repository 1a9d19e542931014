/*
 * Holds an optional ticket string and a Long expiresIn that defaults to zero when absent.
 */
package com.pelvotra.app.data

data class CaptchaVerifyResult(
    val ticket: String? = null,
    val expiresIn: Long = 0,
)
