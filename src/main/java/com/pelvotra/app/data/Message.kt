package com.pelvotra.app.data

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class Message(
    val id: Long = 0,
    val convId: Long = 0,
    val senderId: Long = 0,
    val type: Int = 1,
    val content: String? = null,
    val status: Int = 0,
    val createdAt: String? = null,
    val images: List<MessageImage>? = null,
    val mediaId: Long? = null,
    val replyTo: MessageReply? = null,
    val clientMsgId: String? = null,
)
