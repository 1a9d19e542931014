/*
 * Snapshot of update-check progress, any newer release found, and a user message.
 */
package com.pelvotra.app.ui.update

import com.pelvotra.app.data.UpdateInfo

data class UpdateState(
    val checking: Boolean = false,
    val update: UpdateInfo? = null,
    val message: String? = null
)
