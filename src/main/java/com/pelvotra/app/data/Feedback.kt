package com.pelvotra.app.data

/**
 * 问题反馈。
 */
data class Feedback(val id: Long = 0, val userId: Long = 0, val nickname: String? = null,
    val content: String? = null, val status: Int = 0, val adminReply: String? = null,
    val images: List<String>? = null, val createdAt: String? = null, val handledAt: String? = null)
