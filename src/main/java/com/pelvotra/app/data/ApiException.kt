/*
 * Exception with a code, a required message and a notified flag that defaults to false.
 */
package com.pelvotra.app.data

class ApiException(val code: String?, override val message: String, val notified: Boolean = false) : Exception(message)
