package com.pelvotra.app.data

/** 接受意向的响应：可能附带会话 id。 */
data class AcceptResponse(val conversationId: Long? = null)
