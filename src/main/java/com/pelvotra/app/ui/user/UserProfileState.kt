/*
 * Profile load result, with loading true until the first attempt finishes.
 */
package com.pelvotra.app.ui.user

import com.pelvotra.app.data.UserProfile

data class UserProfileState(
    val profile: UserProfile? = null,
    val loading: Boolean = true,
    val error: String? = null
)
