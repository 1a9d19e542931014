/*
 * Report against one target, named by type and id, with optional detail text and image ids.
 */
package com.pelvotra.app.data

data class CreateReportRequest(
    val targetType: String,
    val targetId: Long,
    val reason: String,
    val detail: String? = null,
    val imageIds: List<Long> = emptyList()
)
