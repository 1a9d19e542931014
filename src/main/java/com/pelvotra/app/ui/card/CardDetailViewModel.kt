/*
 * Holds the state of one card's detail screen and keeps it in step with the server and a realtime
 * event stream. On creation it loads the card, its comments and, for the card's owner, its
 * interests, then collects realtime events to add new comments and interests for this card. User
 * actions go through the shared `action` helper, which calls the API and then patches the single
 * `_state` flow in place instead of reloading. Comments form a tree through `children`, so
 * insertion, removal and duplicate checks walk it recursively.
 */
package com.pelvotra.app.ui.card

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Comment
import com.pelvotra.app.data.CommentModeRequest
import com.pelvotra.app.data.CreateCommentRequest
import com.pelvotra.app.data.Interest
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.ProfileUpdate
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.SendInterestRequest
import com.pelvotra.app.data.friendlyMessage
import com.pelvotra.app.data.toUiError
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CardDetailViewModel(
    private val api: ApiService,
    private val realtime: RealtimeClient,
    private val cardId: Long
) : ViewModel() {
    /**
     * Single source of screen state; every update copies the current value and replaces it, so
     * writers must read `_state.value` right before writing.
     */
    private val _state = MutableStateFlow(CardDetailState())
    val state: StateFlow<CardDetailState> = _state.asStateFlow()
    /**
     * Loads run through `gate.launch`, `onResume` asks `shouldRefreshOnResume` whether to reload,
     * and `applyLoaded` calls `markLoaded` after each successful load.
     */
    private val gate = LoadGate(30_000)

    init {
        // Both calls launch coroutines, so the realtime collector starts while the first load is
        // still in flight.
        load()
        observeRealtime()
    }

    private fun observeRealtime() = viewModelScope.launch {
        realtime.events.collect { event ->
            when (event) {
                is RealtimeEvent.NewComment -> {
                    // Events for other cards are dropped before touching the profile cache or
                    // state.
                    if (event.comment.cardId != cardId) return@collect
                    ProfileCache.update(event.comment.userId, event.comment.nickname, event.comment.avatar)
                    val current = _state.value
                    // Skips an event whose id is already in the tree, at any depth, so a comment
                    // inserted locally after posting isn't counted twice.
                    if (flatten(current.comments).any { it.id == event.comment.id }) return@collect
                    // The count rises only for a comment not yet in the tree; with no card loaded,
                    // `card` stays null.
                    _state.value = current.copy(
                        card = current.card?.copy(commentCount = current.card.commentCount + 1),
                        comments = insertComment(current.comments, event.comment)
                    )
                }
                is RealtimeEvent.NewInterest -> {
                    if (event.interest.cardId != cardId) return@collect
                    ProfileCache.update(event.interest.userId, event.interest.nickname, event.interest.avatar)
                    val current = _state.value
                    // Interests are a flat list, so the duplicate check only needs the top level.
                    if (current.interests.any { it.id == event.interest.id }) return@collect
                    _state.value = current.copy(interests = current.interests + event.interest)
                }
                else -> Unit
            }
        }
    }

    // Nests a reply under its parent; falls back to appending at top level when the parent isn't found.
    private fun insertComment(list: List<Comment>, item: Comment, topLevel: Boolean = true): List<Comment> {
        // A top-level comment goes to the end of the list.
        if (item.parentId == null) return list + item
        var added = false
        // Example: list [A(children [B])] and reply C with parentId B. A doesn't match, so the
        // recursion into [B] finds B, returns [B(children [C])], which differs from A's children,
        // so A is copied and `added` is set. If no comment matches at any depth, every recursive
        // list comes back equal and the top level appends C.
        val next = list.map { comment ->
            if (comment.id == item.parentId) {
                added = true
                comment.copy(children = (comment.children ?: emptyList()) + item)
            } else {
                val children = insertComment(comment.children ?: emptyList(), item, false)
                if (children == comment.children.orEmpty()) comment else comment.copy(children = children).also { added = true }
            }
        }
        // Nested calls always return `next`, so the caller can detect a change by comparing lists;
        // only the outermost call falls back to appending.
        return if (added || !topLevel) next else list + item
    }

    fun load() {
        gate.launch(viewModelScope) {
            // `loading` is true only before any card exists, so a reload keeps the shown card on
            // screen.
            _state.value = _state.value.copy(
                loading = _state.value.card == null,
                error = null,
                rejected = false
            )
            runCatching { fetchAll(null) }
                .onSuccess { applyLoaded(it) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }

    fun onResume() {
        if (!gate.shouldRefreshOnResume()) return
        gate.launch(viewModelScope) {
            // A resume refresh is silent: it sets no loading flag and ignores failures.
            runCatching { fetchAll(null) }.onSuccess { applyLoaded(it) }
        }
    }

    /**
     * Each caller here passes null for `bypass`.
     */
    private suspend fun fetchAll(bypass: String?): Triple<Card, List<Comment>, List<Interest>> = coroutineScope {
        val current = _state.value.card
        val ownerIfWarm = current?.mine == true
        val cardDeferred = async { api.card(cardId, bypass) }
        val commentsDeferred = async { api.comments(cardId, bypass) }
        // When state already shows the user owns the card, interests load in parallel with the
        // card.
        val interestsDeferred = if (ownerIfWarm) async { api.cardInterests(cardId, bypass) } else null
        val card = cardDeferred.await()
        val interests = when {
            interestsDeferred != null -> interestsDeferred.await()
            // Otherwise interests are fetched only after the card reports `mine`; non-owners get
            // an empty list.
            card.mine -> api.cardInterests(cardId, bypass)
            else -> emptyList()
        }
        val comments = commentsDeferred.await()
        Triple(card, comments, interests)
    }

    private fun applyLoaded(
        result: Triple<Card, List<Comment>, List<Interest>>
    ) {
        val (card, comments, interests) = result
        // Refreshes cached profiles for the author and every commenter at any depth.
        ProfileCache.updateAll(
            listOf(ProfileUpdate(card.authorId, card.authorName, card.authorAvatar)) +
                flatten(comments).map { ProfileUpdate(it.userId, it.nickname, it.avatar) }
        )
        _state.value = _state.value.copy(
            card = card,
            comments = comments,
            interests = interests,
            loading = false
        )
        gate.markLoaded()
    }

    private fun flatten(list: List<Comment>): List<Comment> =
        list.flatMap { listOf(it) + flatten(it.children ?: emptyList()) }

    fun join() = action {
        api.sendInterest(cardId, SendInterestRequest(null))
        // State changes only after the request succeeds; status 0 marks the interest as pending.
        _state.value = _state.value.copy(
            card = _state.value.card?.copy(interestExpressed = true, interestStatus = 0),
            notice = "已发送，等待回应"
        )
    }

    fun acceptInterest(id: Long, onOpenChat: (Long?) -> Unit) = action {
        val response = api.acceptInterest(id)
        val current = _state.value
        // Example: headcount 3 and acceptedCount 2 give 3, so the card is finished: its status
        // becomes 3 and every other interest still at status 0 becomes 4. With no card loaded,
        // `finished` is false.
        val acceptedCount = (current.card?.acceptedCount ?: 0) + 1
        val finished = current.card?.let { acceptedCount >= it.headcount } == true
        _state.value = current.copy(
            card = current.card?.copy(
                acceptedCount = acceptedCount,
                status = if (finished) 3 else current.card.status,
                statusLabel = if (finished) "已结束" else current.card.statusLabel
            ),
            interests = current.interests.map {
                when {
                    it.id == id -> it.copy(status = 1, conversationId = response.conversationId)
                    finished && it.status == 0 -> it.copy(status = 4)
                    else -> it
                }
            },
            notice = "已同意，可以开始聊天了"
        )
        // Called after the state update; `conversationId` may be null.
        onOpenChat(response.conversationId)
    }

    fun ignoreInterest(id: Long) = action {
        api.ignoreInterest(id)
        val current = _state.value
        _state.value = current.copy(
            interests = current.interests.map {
                // Status 2 marks the interest ignored; card counters are left as they are.
                if (it.id == id) it.copy(status = 2) else it
            }
        )
    }

    fun submitComment(
        content: String,
        replyTo: Comment?,
        imageIds: List<Long> = emptyList(),
        onPosted: () -> Unit,
        onFailure: () -> Unit = {}
    ) {
        // An empty submission returns before `action`, so `actionLoading` and the error stay
        // untouched.
        if (content.isBlank() && imageIds.isEmpty()) return
        action(onFailure = onFailure) {
            // Content is trimmed, and an empty image list is sent as null.
            val body = content.trim()
            val images = imageIds.ifEmpty { null }
            val comment = if (replyTo == null) {
                api.createComment(cardId, CreateCommentRequest(body, imageIds = images))
            } else {
                api.replyComment(replyTo.id, CreateCommentRequest(body, replyTo.id, images))
            }
            // `onPosted` fires as soon as the server accepts, before the local tree is updated.
            onPosted()
            ProfileCache.update(comment.userId, comment.nickname, comment.avatar)

            val current = _state.value
            // A comment with a non-zero status is inserted locally only for the card's owner;
            // other users get a notice instead.
            val canAppearLocally = when {
                comment.status != 0 -> current.card?.mine == true  // 被拦截只有帖子主人能看到
                else -> true
            }
            if (canAppearLocally) {
                // A realtime event may already have inserted this comment, at any depth.
                if (flatten(current.comments).none { it.id == comment.id }) {
                    _state.value = current.copy(
                        card = current.card?.copy(commentCount = current.card.commentCount + 1),
                        comments = insertComment(current.comments, comment)
                    )
                }
            } else {
                _state.value = current.copy(notice = "评论已提交，审核通过后展示")
            }
        }
    }

    fun deleteComment(id: Long) = action {
        api.deleteComment(id)
        val current = _state.value
        _state.value = current.copy(
            card = current.card?.copy(commentCount = (current.card.commentCount - 1).coerceAtLeast(0)),
            comments = removeComment(current.comments, id)
        )
    }

    /**
     * These replies are merged through `replaceCard`, so only status-related fields change on an
     * existing card.
     */
    fun pause() = action { replaceCard(api.pauseCard(cardId)) }

    fun resume() = action { replaceCard(api.resumeCard(cardId)) }

    fun close() = action { replaceCard(api.closeCard(cardId)) }

    fun delete(onDeleted: () -> Unit) = action {
        api.deleteCard(cardId)
        // Reached only if the delete call didn't throw.
        onDeleted()
    }

    fun setCommentMode(mode: String) = action {
        api.setCommentMode(cardId, CommentModeRequest(mode))
        // The local mode is updated only after the server accepts it.
        _state.value = _state.value.copy(card = _state.value.card?.copy(commentMode = mode))
    }

    /**
     * Clears error, rejection and notice together.
     */
    fun clearNotice() { _state.value = _state.value.copy(error = null, rejected = false, notice = null) }

    private fun replaceCard(updated: Card) {
        val current = _state.value.card
        // With no card loaded, the response replaces it whole; otherwise `commentMode` keeps the
        // old value when the response has none.
        _state.value = _state.value.copy(
            card = current?.copy(
                status = updated.status,
                statusLabel = updated.statusLabel,
                commentMode = updated.commentMode ?: current.commentMode,
                acceptedCount = updated.acceptedCount,
                updatedAt = updated.updatedAt
            ) ?: updated
        )
    }

    // Removing a comment promotes its replies to its place.
    private fun removeComment(list: List<Comment>, commentId: Long): List<Comment> =
        list.flatMap { comment ->
            if (comment.id == commentId) {
                // Example: deleting A with children [B, C] puts B and C where A was.
                comment.children.orEmpty()
            } else {
                listOf(comment.copy(children = removeComment(comment.children.orEmpty(), commentId)))
            }
        }

    private fun action(onFailure: () -> Unit = {}, block: suspend () -> Unit) {
        viewModelScope.launch {
            // Each call launches its own coroutine and clears the previous error first.
            _state.value = _state.value.copy(actionLoading = true, error = null, rejected = false)
            runCatching { block() }.onFailure {
                val err = it.toUiError()
                // `toUiError` supplies both the message and the `rejected` flag; `onFailure` runs
                // after the state is set.
                _state.value = _state.value.copy(error = err.message, rejected = err.rejected)
                onFailure()
            }
            // Runs after both success and failure, so `actionLoading` is always reset.
            _state.value = _state.value.copy(actionLoading = false)
        }
    }
}
