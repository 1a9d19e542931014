/*
 * Carries the email, code and new password needed for a password reset.
 */
package com.pelvotra.app.data

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val password: String,
)
