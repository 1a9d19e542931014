/*
 * Immutable snapshot of feedback submission progress, completion and error message.
 */
package com.pelvotra.app.ui.feedback

data class FeedbackSubmitState(
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null,
)
