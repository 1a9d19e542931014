/*
 * Gson model for one release asset, with the JSON snake_case key mapped onto downloadUrl.
 */
package com.pelvotra.app.data

import com.google.gson.annotations.SerializedName

@Suppress("unused")
internal data class GiteeAsset(
    val name: String? = null,
    @SerializedName("browser_download_url") val downloadUrl: String? = null
)
