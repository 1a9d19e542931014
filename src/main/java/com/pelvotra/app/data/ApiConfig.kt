package com.pelvotra.app.data

/**
 * 后端基础地址；absolute 把相对路径补全为完整 URL，绝对地址保持原样。
 */
object ApiConfig {
    val baseUrl: String = "https://app-backend.example/base/".let { if (it.endsWith("/")) it else "$it/" }

    fun absolute(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
