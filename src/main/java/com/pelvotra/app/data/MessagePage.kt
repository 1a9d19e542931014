/*
 * One page of messages, with a flag for further pages and an optional id for the next request.
 */
package com.pelvotra.app.data

data class MessagePage(
    val items: List<Message>? = null,
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
)
