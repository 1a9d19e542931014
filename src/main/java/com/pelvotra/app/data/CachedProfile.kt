/*
 * Nickname and avatar pair; both are nullable, so either may be absent.
 */
package com.pelvotra.app.data

data class CachedProfile(
    val nickname: String?,
    val avatar: String?,
)
