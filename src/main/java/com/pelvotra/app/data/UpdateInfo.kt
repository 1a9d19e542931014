package com.pelvotra.app.data

/** 更新信息 */
data class UpdateInfo(
    val version: String,
    val title: String,
    val notes: String?,
    val downloadUrl: String,
    val force: Boolean = true,
)
