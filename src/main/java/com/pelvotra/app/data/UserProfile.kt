/*
 * Immutable profile data; every field has a default, so UserProfile() needs no arguments.
 */
package com.pelvotra.app.data

data class UserProfile(
    val user: User? = null,
    val works: List<Card>? = null,
    val mine: Boolean = false,
    val canChat: Boolean = false,
    val conversationId: Long? = null,
)
