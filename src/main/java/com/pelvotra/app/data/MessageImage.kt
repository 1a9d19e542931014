package com.pelvotra.app.data

data class MessageImage(
    val id: Long = 0,
    val url: String = "",
)
