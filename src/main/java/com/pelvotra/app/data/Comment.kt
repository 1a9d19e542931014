/*
 * Holds one comment on a card, with its reply target and an optional list of child comments, so a
 * thread can form a tree.
 */
package com.pelvotra.app.data

data class Comment(
    val id: Long = 0,
    val cardId: Long = 0,
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val parentId: Long? = null,
    val replyToUserId: Long? = null,
    val replyToNickname: String? = null,
    val content: String? = null,
    val visibility: Int = 1,
    val status: Int = 0,
    val depth: Int = 1,
    val deleted: Boolean = false,
    val createdAt: String? = null,
    val images: List<MessageImage>? = null,
    val children: List<Comment>? = null,
)
