/*
 * Error payload whose code, message and details are all nullable and default to null.
 */
package com.pelvotra.app.data

data class ApiError(val code: String? = null, val message: String? = null, val details: Map<String, Any?>? = null)
