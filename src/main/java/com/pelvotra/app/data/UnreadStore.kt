package com.pelvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 收到的意向 / 评论未读数，按登录用户分别保存在私有 SharedPreferences。
 * 比最后已读 id 更新的条目计为未读；退出登录后计数归零，换回该用户时恢复。
 */
object UnreadStore {
    private const val FILE = "pelvotra_unread"
    private const val INTERESTS = "interests"
    private const val COMMENTS = "comments"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var prefs: SharedPreferences? = null
    private var authStore: AuthStore? = null

    private val _counts = MutableStateFlow(UnreadCounts())
    val counts: StateFlow<UnreadCounts> = _counts.asStateFlow()

    fun init(context: Context, authStore: AuthStore) {
        if (this.authStore === authStore) return
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        this.authStore = authStore
        publish()
        scope.launch {
            authStore.session.map { it?.userId }.distinctUntilChanged().collect { publish() }
        }
    }

    /** 收到新的意向。 */
    fun onInterest(id: Long) = add(INTERESTS, id)

    /** 收到新的评论。 */
    fun onComment(id: Long) = add(COMMENTS, id)

    fun markInterestsSeen(id: Long) = markSeen(INTERESTS, id)

    fun markCommentsSeen(id: Long) = markSeen(COMMENTS, id)

    /** 登录或启动时拉取收到的意向和评论，补记离线期间的未读。 */
    suspend fun refresh(api: ApiService) {
        runCatching { api.receivedInterests("1") }.onSuccess { list -> list.forEach { onInterest(it.id) } }
        runCatching { api.receivedComments("1") }.onSuccess { list -> list.forEach { onComment(it.id) } }
    }

    @Synchronized
    private fun add(kind: String, id: Long) {
        val p = prefs ?: return
        val uid = authStore?.userId ?: return
        if (id <= p.getLong("$uid.$kind.seen", 0L)) return
        val unread = p.getStringSet("$uid.$kind.unread", emptySet()).orEmpty()
        if (id.toString() in unread) return
        p.edit().putStringSet("$uid.$kind.unread", unread + id.toString()).apply()
        publish()
    }

    @Synchronized
    private fun markSeen(kind: String, id: Long) {
        val p = prefs ?: return
        val uid = authStore?.userId ?: return
        val seen = maxOf(p.getLong("$uid.$kind.seen", 0L), id)
        val unread = p.getStringSet("$uid.$kind.unread", emptySet()).orEmpty()
            .filterTo(HashSet()) { (it.toLongOrNull() ?: 0L) > seen }
        p.edit().putLong("$uid.$kind.seen", seen).putStringSet("$uid.$kind.unread", unread).apply()
        publish()
    }

    @Synchronized
    private fun publish() {
        val p = prefs
        val uid = authStore?.userId
        _counts.value = if (p == null || uid == null) {
            UnreadCounts()
        } else {
            UnreadCounts(
                interests = p.getStringSet("$uid.$INTERESTS.unread", emptySet()).orEmpty().size,
                comments = p.getStringSet("$uid.$COMMENTS.unread", emptySet()).orEmpty().size,
            )
        }
    }
}
