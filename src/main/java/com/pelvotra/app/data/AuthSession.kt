/*
 * Snapshot that AuthStore.read builds from preferences, and only when a non-blank token is stored.
 */
package com.pelvotra.app.data

data class AuthSession(
    val token: String,
    val userId: Long?,
    val nickname: String?,
    val avatarKey: String?,
    val justRegistered: Boolean,
    val username: String? = null,
)
