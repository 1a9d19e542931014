/*
 * Email code request; purpose is "register" unless given, and ticket is required.
 */
package com.pelvotra.app.data

data class EmailCodeRequest(
    val email: String,
    val purpose: String = "register",
    val ticket: String
)
