/*
 * Login payload; platform defaults to "android", while deviceId must be supplied by the caller.
 */
package com.pelvotra.app.data

data class LoginRequest(
    val username: String,
    val password: String,
    val platform: String = "android",
    val deviceId: String
)
