/*
 * Carries the values for creating a card; six have no default, while identity and commentMode
 * default to fixed strings.
 */
package com.pelvotra.app.data

data class CreateCardRequest(
    val scene: String,
    val title: String,
    val description: String,
    val whenType: String,
    val whenText: String? = null,
    val placeName: String,
    val headcount: Int,
    val tags: List<String>? = null,
    val identity: String = "nickname",
    val commentMode: String = "public",
    val reward: Int? = null,
    val payNote: String? = null,
    val imageIds: List<Long>? = null
)
