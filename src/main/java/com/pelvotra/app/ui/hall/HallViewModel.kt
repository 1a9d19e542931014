/*
 * Loads a paged card list from api.hall and publishes it as one HallState flow. Initial load,
 * refresh, scene changes and searches go through start, which resets to page 1 and replaces the
 * cards. loadMore appends the next page. Separate job handles let a new query cancel both the
 * first-page and paging coroutines before starting again.
 */
package com.pelvotra.app.ui.hall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.friendlyMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HallViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(HallState(loading = true))
    val state: StateFlow<HallState> = _state.asStateFlow()
    private val throttle = RefreshThrottle()
    /** 会话唯一的筛选/搜索任务：新查询来时取消旧查询，杜绝旧协程的响应覆盖新结果。 */
    private var job: Job? = null
    /** 进行中的翻页任务：换查询时一并取消，旧查询的下一页不会拼到新列表上。 */
    private var moreJob: Job? = null

    init { refresh() }

    /** 重拉首页。manual=下拉触发，计入限流，并透传 refresh="1"。 */
    fun refresh(manual: Boolean = false) {
        // Only manual pulls use up throttle permits; a rejected pull returns without touching
        // state.
        if (manual && !throttle.tryAcquire()) return
        // 已有任务在跑：非用户触发的重复请求直接忽略；用户下拉则仅标记 refreshing，沿用当前任务
        if (job?.isActive == true) {
            if (manual) _state.value = _state.value.copy(refreshing = true)
            return
        }
        start(manual)
    }

    /** 切分区 / 搜索：取消旧任务后按新条件加载。 */
    private fun restartForNewQuery() {
        // Cancelling both jobs first stops the old query's first page or next page from being
        // written over the new query's list.
        job?.cancel()
        moreJob?.cancel()
        // A cancelled paging coroutine skips its own cleanup on CancellationException, so
        // loadingMore is cleared here.
        _state.value = _state.value.copy(loadingMore = false)
        start(manual = false)
    }

    private fun start(manual: Boolean) {
        // 增量语义：保留已有 cards 不闪屏；仅在尚无内容时显示全屏 loading
        _state.value = _state.value.copy(
            loading = !manual && _state.value.cards.isEmpty(),
            refreshing = manual,
            error = null,
            page = 1,
        )
        // Scene and keyword are read inside the coroutine after selectScene or search has stored
        // them, so the request uses the new query.
        job = viewModelScope.launch {
            runCatching {
                val scene = _state.value.scene
                val kw = _state.value.keyword.takeIf { it.isNotBlank() }
                val refreshFlag = if (manual) "1" else null
                api.hall(scene = scene, keyword = kw, page = 1, size = 20, bypassCache = refreshFlag)
            }.onSuccess { p ->
                _state.value = _state.value.copy(
                    cards = p.items ?: emptyList(),
                    loading = false,
                    refreshing = false,
                    hasMore = p.hasMore,
                    page = 1,
                )
            }.onFailure { e ->
                if (e !is CancellationException) {
                    // Cancellation is excluded so a replaced query posts no error; existing cards
                    // stay visible on failure.
                    _state.value = _state.value.copy(
                        loading = false,
                        refreshing = false,
                        error = e.friendlyMessage(),
                    )
                }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Blocks paging during a first-page load, a second tap while paging, or past the last
        // page.
        if (s.loading || s.loadingMore || !s.hasMore) return
        _state.value = s.copy(loadingMore = true)
        // 翻页任务记入 moreJob（不记入 job），按发起时的 scene/keyword 请求下一页
        moreJob = viewModelScope.launch {
            runCatching {
                val kw = s.keyword.takeIf { it.isNotBlank() }
                // Uses the snapshot s: after page 1 it requests page 2 and then stores page = 2.
                api.hall(scene = s.scene, keyword = kw, page = s.page + 1, size = 20)
            }.onSuccess { p ->
                _state.value = _state.value.copy(
                    cards = (_state.value.cards + (p.items ?: emptyList())).distinctBy { it.id },
                    loadingMore = false,
                    hasMore = p.hasMore,
                    page = s.page + 1,
                )
            }.onFailure { e ->
                if (e !is CancellationException) {
                    // Page and hasMore are left unchanged, so the next loadMore retries the same
                    // page.
                    _state.value = _state.value.copy(loadingMore = false, error = e.friendlyMessage())
                }
            }
        }
    }

    fun selectScene(scene: String?) {
        // Reselecting the current scene returns early instead of cancelling and refetching.
        if (_state.value.scene == scene) return
        _state.value = _state.value.copy(scene = scene)
        restartForNewQuery()
    }

    fun search(keyword: String) {
        // A blank keyword is still stored, but requests send it as null.
        if (_state.value.keyword == keyword) return
        _state.value = _state.value.copy(keyword = keyword)
        restartForNewQuery()
    }
}
