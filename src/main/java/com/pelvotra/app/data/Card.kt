/*
 * Immutable record describing one card; nearly every field has a default, so a Card can be built
 * from only some values.
 */
package com.pelvotra.app.data

data class Card(
    val id: Long = 0,
    val scene: String? = null,
    val title: String? = null,
    val description: String? = null,
    val whenType: String? = null,
    val whenText: String? = null,
    val placeName: String? = null,
    val headcount: Int = 1,
    val reward: Int? = null,
    val payNote: String? = null,
    val tags: List<String>? = null,
    val identity: String? = null,
    val commentMode: String? = null,
    val status: Int = 1,
    val statusLabel: String? = null,
    val authorId: Long? = null,
    val authorName: String? = null,
    val authorAvatar: String? = null,
    val mine: Boolean = false,
    val acceptedCount: Int = 0,
    val commentCount: Int = 0,
    val interestExpressed: Boolean = false,
    val interestStatus: Int? = null,
    val interestConversationId: Long? = null,
    val images: List<String>? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
