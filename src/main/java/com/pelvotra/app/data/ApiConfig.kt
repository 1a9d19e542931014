/*
 * Resolves the backend base URL once, always ending in "/", and expands relative paths against it.
 */
package com.pelvotra.app.data

import com.pelvotra.app.BuildConfig

/**
 * 后端基础地址（JVM 系统属性 pelvotra.baseUrl 可改写）；absolute 把相对路径补全为完整 URL，绝对地址保持原样。
 */
object ApiConfig {
    val baseUrl: String = System.getProperty("pelvotra.baseUrl", BuildConfig.API_BASE_URL).let { if (it.endsWith("/")) it else "$it/" }

    fun absolute(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
