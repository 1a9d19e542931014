/*
 * Holds one report that a reporter filed against a target, with its reason, detail, snapshot,
 * status, and who handled it and when.
 */
package com.pelvotra.app.data

data class Report(
    val id: Long = 0,
    val reporterId: Long = 0,
    val targetType: String? = null,
    val targetId: Long = 0,
    val reason: String? = null,
    val detail: String? = null,
    val snapshot: String? = null,
    val status: Int = 0,
    val handledBy: Long? = null,
    val handledAt: String? = null,
    val createdAt: String? = null,
)
