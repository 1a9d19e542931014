package com.pelvotra.app.ui.components

import android.net.Uri

/**
 * 一张图片：
 *  - [mediaId]：上传成功后的资产 id
 *  - [url]：图片 URL
 *  - [key]：稳定身份，默认取创建时的 nanoTime
 *  - [localUri]：本地图片 Uri
 */
data class UploadedImage(
    val mediaId: Long?,
    val url: String?,
    val uploading: Boolean = false,
    val status: Int = 1,
    val key: Long = System.nanoTime(),
    val localUri: Uri? = null,
)
