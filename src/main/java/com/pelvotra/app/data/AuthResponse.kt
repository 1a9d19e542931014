/*
 * Auth reply in which every field is optional; AuthStore.save stores nothing unless token is
 * non-null.
 */
package com.pelvotra.app.data

data class AuthResponse(
    val token: String? = null,
    val expiresIn: Long = 0,
    val sessionId: String? = null,
    val user: User? = null,
)
