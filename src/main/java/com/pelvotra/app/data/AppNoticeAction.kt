/*
 * Closed set of targets a notice can open: a conversation with optional card context, one card, or
 * one of three fixed destinations.
 */
package com.pelvotra.app.data

sealed interface AppNoticeAction {
    data class Conversation(
        val convId: Long,
        val title: String? = null,
        val cardTitle: String? = null,
        val cardId: Long? = null,
    ) : AppNoticeAction
    data class Card(val cardId: Long) : AppNoticeAction
    data object ReceivedInterests : AppNoticeAction
    data object ReceivedComments : AppNoticeAction
    data object MyCards : AppNoticeAction
}
