/*
 * Holds a user's profile and account fields. Each field has a default (id 0L, status codes 0,
 * strings null), so a record can be built with any field absent.
 */
package com.pelvotra.app.data

data class User(
    val id: Long = 0L,
    val username: String? = null,
    val nickname: String? = null,
    val bio: String? = null,
    val avatarKey: String? = null,
    val avatarStatus: Int = 0,
    val status: Int = 0,
    val createdAt: String? = null
) {
    override fun toString(): String =
        "User(id=$id, username=$username, nickname=$nickname$bio, avatarKey=$avatarKey, " +
            "avatarStatus=$avatarStatus, status=$status, createdAt=$createdAt)"
}
