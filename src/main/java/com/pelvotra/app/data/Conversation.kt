/*
 * Holds one conversation's summary: its card, the other user, the last message and the unread
 * count.
 */
package com.pelvotra.app.data

data class Conversation(
    val id: Long = 0,
    val cardId: Long? = null,
    val cardTitle: String? = null,
    val otherUserId: Long? = null,
    val otherNickname: String? = null,
    val otherAvatar: String? = null,
    val lastMessage: String? = null,
    val lastMsgId: Long? = null,
    val lastMsgAt: String? = null,
    val unread: Int = 0,
    val status: Int = 0
)
