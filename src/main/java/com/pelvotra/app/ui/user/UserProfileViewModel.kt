/*
 * Fetches one user's profile from ApiService as soon as the view model is created and exposes it
 * through a StateFlow. load can be called again to refresh.
 */
package com.pelvotra.app.ui.user

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UserProfileViewModel(
    private val api: ApiService,
    private val userId: Long
) : ViewModel() {

    private val _state = MutableStateFlow(UserProfileState())
    val state: StateFlow<UserProfileState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only while no profile is present. A refresh keeps the old profile
            // visible and just clears the error.
            _state.value = _state.value.copy(loading = _state.value.profile == null, error = null)
            // On failure the previous profile is kept and error holds friendlyMessage's text for
            // the exception.
            runCatching { api.userProfile(userId) }
                .onSuccess { _state.value = UserProfileState(profile = it, loading = false) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }
}
