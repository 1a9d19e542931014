/*
 * Gson model of a release entry; tag_name maps to tagName, and absent fields keep their null or
 * false defaults.
 */
package com.pelvotra.app.data

import com.google.gson.annotations.SerializedName

@Suppress("unused")
internal data class GiteeRelease(
    @SerializedName("tag_name") val tagName: String? = null,
    val name: String? = null,
    val body: String? = null,
    val prerelease: Boolean = false,
    val assets: List<GiteeAsset>? = null
)
