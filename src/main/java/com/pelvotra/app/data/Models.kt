/*
 * Builds the one-line preview shown for a message; the recalled check runs first, so a recalled
 * image message still reads as recalled.
 */
package com.pelvotra.app.data

/** 消息预览文案。
 *  撤回的消息显示「消息已撤回」；图片消息无文字时显示「[图片]」（有文字时「文字 [图片]」）；
 *  其他类型无文字时显示「新消息」。 */
fun Message.previewText(): String = when {
    status == 1 -> "消息已撤回"
    type == 2 -> "[图片]"
    type == 3 -> content?.takeIf { it.isNotBlank() }?.let { "$it [图片]" } ?: "[图片]"
    else -> content?.takeIf { it.isNotBlank() } ?: "新消息"
}
