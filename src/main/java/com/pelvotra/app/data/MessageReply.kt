package com.pelvotra.app.data

/** 引用回复快照。 */
data class MessageReply(
    val id: Long = 0,
    val senderId: Long = 0,
    val senderName: String? = null,
    val type: Int = 1,
    val preview: String? = null,
    val status: Int = 0,
)
