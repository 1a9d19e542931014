/*
 * Holds one comment received on a card, with defaults so that any field may be omitted.
 */
package com.pelvotra.app.data

data class ReceivedComment(
    val id: Long = 0,
    val cardId: Long = 0,
    val cardTitle: String? = null,
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val content: String? = null,
    val parentId: Long? = null,
    val replyToNickname: String? = null,
    val createdAt: String? = null,
)
