/*
 * Request body naming one media id and a client message id.
 */
package com.pelvotra.app.data

data class SendImageMessageRequest(
    val mediaId: Long,
    val clientMsgId: String,
)
