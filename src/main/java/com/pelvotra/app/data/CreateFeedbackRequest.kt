/*
 * Carries feedback text; imageIds defaults to an empty list, not null.
 */
package com.pelvotra.app.data

data class CreateFeedbackRequest(
    val content: String,
    val imageIds: List<Long> = emptyList()
)
