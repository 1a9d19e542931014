/*
 * Profile payload pairing an optional user with an optional list of scene strings.
 */
package com.pelvotra.app.data

data class Profile(
    val user: User? = null,
    val scenes: List<String>? = null,
)
