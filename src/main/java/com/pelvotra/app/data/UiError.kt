/*
 * Pairs an error message with an optional code that rejected checks.
 */
package com.pelvotra.app.data

data class UiError(
    val message: String,
    val code: String?,
) {
    /** 服务端拒绝了内容 / 头像 / 图片。 */
    val rejected: Boolean
        get() = code == "CONTENT_REJECTED" || code == "AVATAR_REJECTED" || code == "IMAGE_REJECTED"
}
