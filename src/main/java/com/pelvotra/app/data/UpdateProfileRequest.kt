/*
 * Carries an optional nickname and bio, each defaulting to null.
 */
package com.pelvotra.app.data

data class UpdateProfileRequest(
    val nickname: String? = null,
    val bio: String? = null,
) {
    override fun toString(): String = "UpdateProfileRequest(nickname=$nickname$bio)"
}
