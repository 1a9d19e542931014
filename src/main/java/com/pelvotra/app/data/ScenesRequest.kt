/*
 * Wraps a list of scene strings in a single object.
 */
package com.pelvotra.app.data

data class ScenesRequest(val scenes: List<String>)
