/*
 * Reply to an email code request; omitted fields default to false, 0 or null.
 */
package com.pelvotra.app.data

data class EmailCodeResponse(
    val sent: Boolean = false,
    val expiresIn: Long = 0,
    val devCode: String? = null
)
