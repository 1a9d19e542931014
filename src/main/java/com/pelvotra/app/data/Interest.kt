/*
 * Holds one interest record; every field has a default so partial JSON still builds. status is
 * rendered by interestStatusLabel and cardStatus by cardStatusLabel.
 */
package com.pelvotra.app.data

data class Interest(
    val id: Long = 0,
    val cardId: Long = 0,
    val cardTitle: String? = null,
    val cardStatus: Int = 0,
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val note: String? = null,
    val status: Int = 0,
    val createdAt: String? = null,
    val conversationId: Long? = null
)
