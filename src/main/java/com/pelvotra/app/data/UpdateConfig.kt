/*
 * Supplies the update-check endpoints. The manifest URL and the release API can be overridden
 * through JVM system properties; otherwise they default to fixed URLs, with the Gitee URLs built
 * from OWNER and REPO.
 */
package com.pelvotra.app.data

object UpdateConfig {
    /** Gitee 仓库 */
    const val OWNER = "demo-dev"
    const val REPO = "shishanjiananzhuangbao"

    /** Gitee 最新 Release API */
    val LATEST_RELEASE_API: String = System.getProperty("pelvotra.releaseApi",
        "https://gitee.com/api/v5/repos/$OWNER/$REPO/releases/latest")

    const val RELEASES_PAGE = "https://gitee.com/$OWNER/$REPO/releases"

    /** 静态更新清单，优先于 Gitee Release 读取 */
    val MANIFEST_URL =
        System.getProperty("pelvotra.updateBaseUrl", "https://updates.example/pelvotra/").trimEnd('/') + "/update.json"
}
