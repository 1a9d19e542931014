/*
 * Carries a single mode string as this request's only field.
 */
package com.pelvotra.app.data

data class CommentModeRequest(val mode: String)
