/*
 * One requested cache change for ProfileCache.updateAll, where null or non-positive ids are
 * skipped.
 */
package com.pelvotra.app.data

data class ProfileUpdate(
    val userId: Long?,
    val nickname: String?,
    val avatar: String?
)
