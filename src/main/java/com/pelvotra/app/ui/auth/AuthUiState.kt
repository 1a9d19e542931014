/*
 * Bundles loading, error, code and countdown values; the defaults make AuthUiState() hold no
 * error, no code and a zero countdown.
 */
package com.pelvotra.app.ui.auth

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val devCode: String? = null,
    val countdown: Int = 0
)
