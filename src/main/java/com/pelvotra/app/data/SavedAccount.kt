package com.pelvotra.app.data

/** 本地保存的登录账号。 */
data class SavedAccount(
    val username: String,
    val password: String,
    val nickname: String? = null,
    val avatar: String? = null,
    val lastLoginAt: Long = System.currentTimeMillis()
)
