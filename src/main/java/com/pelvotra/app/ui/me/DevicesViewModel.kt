/*
 * Holds the state of a session list screen: load fills a DevicesState flow from api.sessions(),
 * and the other actions call the API inside viewModelScope. Revoking one session reloads the list,
 * while revokeAll, logout and deleteAccount clear the AuthStore. Failures become friendlyMessage
 * text in the state's error field.
 */
package com.pelvotra.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.DeleteAccountRequest
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DevicesViewModel(
    private val api: ApiService,
    private val authStore: AuthStore,
) : ViewModel() {

    /**
     * Only this class writes the state; callers observe the read-only view below.
     */
    private val _state = MutableStateFlow(DevicesState())
    val state: StateFlow<DevicesState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only on the first fetch. If three sessions are already listed,
            // loading stays false and the old list stays visible while refreshing.
            val first = _state.value.sessions.isEmpty()
            _state.value = _state.value.copy(loading = first, error = null)
            // On success the whole state is rebuilt, so any earlier error is dropped.
            runCatching { api.sessions() }
                .onSuccess { _state.value = DevicesState(sessions = it, loading = false) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }

    fun revoke(sid: String) {
        viewModelScope.launch {
            // On success the list is fetched again rather than edited locally.
            runCatching { api.revokeSession(sid) }
                .onSuccess { load() }
                .onFailure { _state.value = _state.value.copy(error = it.friendlyMessage()) }
        }
    }

    fun revokeAll() {
        viewModelScope.launch {
            // On success only the AuthStore is cleared; the session list is left as it was.
            runCatching { api.revokeAllSessions() }
                .onSuccess { authStore.clear() }
                .onFailure { _state.value = _state.value.copy(error = it.friendlyMessage()) }
        }
    }

    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching { api.logout() }   // 失败也继续
            onDone()                       // 先回调
            authStore.clear()              // 再清 token
        }
    }

    /** 注销账号：成功 → 清 token 后回调 onDeleted；失败 → 展示错误。 */
    fun deleteAccount(password: String, onDeleted: () -> Unit) {
        viewModelScope.launch {
            // This clears an earlier error before the request, so an old message does not stay
            // beside a new attempt.
            _state.value = _state.value.copy(error = null)
            runCatching { api.deleteAccount(DeleteAccountRequest(password)) }
                .onSuccess {
                    authStore.clear()
                    onDeleted()
                }
                .onFailure { _state.value = _state.value.copy(error = it.friendlyMessage()) }
        }
    }
}
