/*
 * Carries registration fields; platform defaults to "android", others must be supplied.
 */
package com.pelvotra.app.data

data class RegisterRequest(
    val username: String,
    val password: String,
    val email: String,
    val code: String,
    val nickname: String,
    val platform: String = "android",
    val deviceId: String,
)
