/*
 * Holds image count limits for each context, a report minimum and a size cap, with defaults.
 */
package com.pelvotra.app.data

data class PublicConfig(
    val cardImageMax: Int = 3,
    val commentImageMax: Int = 3,
    val chatImageMax: Int = 9,
    val feedbackImageMax: Int = 9,
    val reportImageMin: Int = 1,
    val reportImageMax: Int = 9,
    val imageMaxMb: Int = 5
)
