/*
 * Pairs a scene key and label with a main and a light color.
 */
package com.pelvotra.app.data

data class SceneMeta(val key: String, val label: String, val color: Long, val light: Long)
