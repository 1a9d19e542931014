/*
 * Immutable interests state; defaults start loading, with an empty list and no error.
 */
package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

data class MyInterestsState(
    val interests: List<Interest> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
)
