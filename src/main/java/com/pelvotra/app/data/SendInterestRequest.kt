/*
 * Request body for an interest; its note may be left null.
 */
package com.pelvotra.app.data

data class SendInterestRequest(
    val note: String? = null,
)
