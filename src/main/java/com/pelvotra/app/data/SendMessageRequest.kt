/*
 * Request body for a message; only clientMsgId must be given, others default null.
 */
package com.pelvotra.app.data

data class SendMessageRequest(
    val content: String? = null,
    val clientMsgId: String,
    val imageIds: List<Long>? = null,
    val replyToId: Long? = null,
)
