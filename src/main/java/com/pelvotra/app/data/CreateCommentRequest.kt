/*
 * Carries comment text plus an optional parentId and optional image ids.
 */
package com.pelvotra.app.data

data class CreateCommentRequest(
    val content: String,
    val parentId: Long? = null,
    val imageIds: List<Long>? = null
)
