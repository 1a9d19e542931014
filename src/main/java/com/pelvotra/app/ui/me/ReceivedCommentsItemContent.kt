/*
 * Draws the received comment at a list index as a ReceivedCommentCard. Its two callbacks are bound
 * to that comment's cardId and userId, so tapping the card or the user passes the matching id to
 * onOpenCard or onOpenUser.
 */
package com.pelvotra.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvotra.app.data.ReceivedComment

class ReceivedCommentsItemContent(
    private val items: List<ReceivedComment>,
    private val onOpenCard: (Long) -> Unit,
    private val onOpenUser: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val c = items[idx]
        ReceivedCommentCard(
            c,
            { onOpenCard(c.cardId) },
            { onOpenUser(c.userId) }
        )
    }
}
