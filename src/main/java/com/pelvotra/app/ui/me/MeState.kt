/*
 * Screen state that starts as loading, with no profile, error or save in progress.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Profile

data class MeState(
    val profile: Profile? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
)
