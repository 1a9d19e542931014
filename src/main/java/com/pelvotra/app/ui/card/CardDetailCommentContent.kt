/*
 * Renders one row of a lazy comment list from pairs of comment and nesting depth, deciding whether
 * it may be deleted. It passes CommentItem callbacks that write into MutableState holders shared
 * with the caller: the reply target, the comment pending deletion, and the image list and index
 * for the viewer.
 */
package com.pelvotra.app.ui.card

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Comment

internal class CardDetailCommentContent(
    private val items: List<Pair<Comment, Int>>,
    private val loggedIn: Boolean,
    private val currentUserId: Long?,
    private val card: Card,
    private val onRequireLogin: () -> Unit,
    private val onOpenUser: (Long) -> Unit,
    private val replyTo: MutableState<Comment?>,
    private val commentDeleteTarget: MutableState<Comment?>,
    private val viewerImages: MutableState<List<String>?>,
    private val viewerIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; depth is the second element of each pair.
        val (comment, depth) = items[index]
        // The author of a comment or the owner of the card may delete it
        val canDelete = loggedIn && ((currentUserId != null && comment.userId == currentUserId) || card.mine)
        CommentItem(
            comment = comment,
            depth = depth,
            canDelete = canDelete,
            onReply = remember(loggedIn, comment, onRequireLogin) {
                ReplyAction(loggedIn, comment, onRequireLogin, replyTo)
            },
            onDelete = remember(comment) { DeleteCommentAction(comment, commentDeleteTarget) },
            onOpenUser = remember(onOpenUser, comment) { OpenUserAction(onOpenUser, comment) },
            onImageClick = remember { ShowViewerAction(viewerImages, viewerIndex) }
        )
    }
}
