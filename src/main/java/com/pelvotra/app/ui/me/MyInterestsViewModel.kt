/*
 * Holds the interests list state in a StateFlow, loading once on creation and again on resume when
 * the gate allows it. Manual loads must first pass the throttle, and any load is skipped while the
 * gate reports one in flight. Withdrawing marks the matching entry locally instead of reloading
 * the list.
 */
package com.pelvotra.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyInterestsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(MyInterestsState())
    val state: StateFlow<MyInterestsState> = _state.asStateFlow()

    private val throttle = RefreshThrottle()
    private val gate = LoadGate(60_000L)

    init {
        load()
    }

    /** 回到页面时由 LoadGate 决定是否刷新。 */
    fun onResume() {
        if (gate.shouldRefreshOnResume()) load()
    }

    fun load(manual: Boolean = false) {
        if (manual && !throttle.tryAcquire()) return
        if (gate.inFlight) return
        gate.launch(viewModelScope) {
            // A first automatic load with no items shows full loading; a manual load shows only
            // refreshing.
            _state.value = _state.value.copy(
                loading = !manual && _state.value.interests.isEmpty(),
                refreshing = manual,
                error = null,
            )
            runCatching { api.myInterests(if (manual) "1" else null) }
                .onSuccess {
                    // Success replaces the whole state, clearing refreshing and error; markLoaded
                    // runs only here.
                    _state.value = MyInterestsState(interests = it, loading = false)
                    gate.markLoaded()
                }
                .onFailure {
                    // Failure keeps the existing items, so a failed refresh leaves the list
                    // visible.
                    _state.value = _state.value.copy(loading = false, refreshing = false, error = it.friendlyMessage())
                }
        }
    }

    fun withdraw(id: Long) {
        viewModelScope.launch {
            runCatching { api.withdrawInterest(id) }
                .onSuccess {
                    val cur = _state.value
                    // 状态 3 表示已撤回
                    _state.value = cur.copy(interests = cur.interests.map {
                        if (it.id == id) it.copy(status = 3) else it
                    })
                }
                .onFailure { _state.value = _state.value.copy(error = it.friendlyMessage()) }
        }
    }
}
