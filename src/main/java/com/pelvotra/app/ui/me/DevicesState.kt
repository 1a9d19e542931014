/*
 * UI state for a list of sessions that starts out loading with no error.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Session

data class DevicesState(
    val sessions: List<Session> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
