/*
 * One session's details: sid defaults to empty, current to false, the rest null.
 */
package com.pelvotra.app.data

data class Session(
    val sid: String = "",
    val platform: String? = null,
    val deviceId: String? = null,
    val current: Boolean = false,
    val createdAt: String? = null,
    val lastActiveAt: String? = null,
    val expiresAt: String? = null,
)
