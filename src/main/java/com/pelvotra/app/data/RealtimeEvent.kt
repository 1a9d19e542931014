/*
 * Groups the realtime events as data classes under one sealed interface, so a when over an event
 * can cover every case without an else branch.
 */
package com.pelvotra.app.data

/** 实时事件。 */
sealed interface RealtimeEvent {
    data class NewMessage(
        val convId: Long,
        val message: Message,
        val senderName: String?,
        val cardTitle: String?,
    ) : RealtimeEvent

    /**
     * Recalled carries the same fields as NewMessage, so the two can be built and handled with the
     * same shape of data.
     */
    data class Recalled(
        val convId: Long,
        val message: Message,
        val senderName: String?,
        val cardTitle: String?,
    ) : RealtimeEvent

    data class Read(val convId: Long, val userId: Long) : RealtimeEvent

    data class Disconnected(val manual: Boolean) : RealtimeEvent

    /** 连接建立。 */
    data class Connected(val userId: Long) : RealtimeEvent

    data class NewInterest(val interest: Interest) : RealtimeEvent

    data class NewComment(val comment: Comment, val cardTitle: String?) : RealtimeEvent

    /**
     * The status is carried as a raw Int, and its label is optional and may be null.
     */
    data class CardStatusChanged(
        val cardId: Long,
        val title: String?,
        val status: Int,
        val statusLabel: String?,
    ) : RealtimeEvent

    data class ProfileChanged(
        val userId: Long,
        val nickname: String?,
        val avatar: String?,
    ) : RealtimeEvent
}
