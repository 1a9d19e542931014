package com.pelvotra.app.data

data class Media(
    val id: Long = 0,
    val status: Int = 0,
    val url: String? = null,
)
