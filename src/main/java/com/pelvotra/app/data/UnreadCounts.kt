package com.pelvotra.app.data

/** 未读的收到的意向 / 评论数量。 */
data class UnreadCounts(
    val interests: Int = 0,
    val comments: Int = 0,
)
