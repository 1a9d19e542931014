package com.pelvotra.app.ui.me

import com.pelvotra.app.data.Interest

data class ReceivedInterestsState(
    val interests: List<Interest> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val actionId: Long? = null,
    val error: String? = null,
)
