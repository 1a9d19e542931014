/*
 * One user-facing notice; the nanoTime id keeps repeated equal notices distinct.
 */
package com.pelvotra.app.data

data class AppNotice(
    val id: Long = System.nanoTime(),
    val title: String? = null,
    val message: String,
    val kind: AppNoticeKind = AppNoticeKind.INFO,
    val action: AppNoticeAction? = null,
)
