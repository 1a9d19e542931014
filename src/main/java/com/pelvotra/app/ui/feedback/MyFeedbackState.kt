/*
 * Screen state for the feedback list; loading starts true before the first fetch.
 */
package com.pelvotra.app.ui.feedback

import com.pelvotra.app.data.Feedback

data class MyFeedbackState(
    val items: List<Feedback> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
