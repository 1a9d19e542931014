/*
 * Loads the signed-in user's profile as soon as the view model is created, and lets the screen
 * save a nickname and bio, upload an avatar, or log out, all published through one MeState flow.
 * Each action runs in its own viewModelScope coroutine. It sets a loading or saving flag, calls
 * the repository, then copies the returned user fields into authStore and ProfileCache before
 * updating state. Any failure is turned into a friendlyMessage string in the error field.
 */
package com.pelvotra.app.ui.me

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.UpdateProfileRequest
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeViewModel(
    private val repository: AppRepository,
    private val authStore: AuthStore,
) : ViewModel() {
    private val _state = MutableStateFlow(MeState())
    val state: StateFlow<MeState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only while no profile is on screen yet, so a refresh keeps the old
            // profile visible; any earlier error is cleared first.
            _state.value = _state.value.copy(loading = _state.value.profile == null, error = null)
            runCatching { repository.api.profile() }
                .onSuccess { profile ->
                    authStore.updateProfile(
                        nickname = profile.user?.nickname,
                        avatarKey = profile.user?.avatarKey,
                        username = profile.user?.username,
                    )
                    ProfileCache.update(profile.user?.id, profile.user?.nickname, profile.user?.avatarKey)
                    // Keeps the other fields, so a save or upload still running stays shown.
                    _state.value = _state.value.copy(profile = profile, loading = false)
                }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }

    fun saveProfile(nickname: String, bio: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(saving = true, error = null)
            // Both inputs are trimmed before sending, so "  Ana " goes out as "Ana".
            runCatching { repository.api.updateProfile(UpdateProfileRequest(nickname.trim(), bio.trim())) }
                .onSuccess { profile ->
                    authStore.updateNickname(profile.user?.nickname)
                    authStore.updateAvatar(profile.user?.avatarKey)
                    ProfileCache.update(profile.user?.id, profile.user?.nickname, profile.user?.avatarKey)
                    // onDone runs only on success, after state already holds the saved profile.
                    _state.value = _state.value.copy(profile = profile, saving = false)
                    onDone()
                }
                .onFailure { _state.value = _state.value.copy(saving = false, error = it.friendlyMessage()) }
        }
    }

    fun uploadAvatar(uri: Uri, onDone: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(saving = true, error = null)
            runCatching { repository.uploadAvatar(uri) }
                .onSuccess {
                    // The upload result is not used, so the new avatar reaches state only through
                    // the load() that follows. load() starts its own coroutine, so onDone fires
                    // without waiting for that reload.
                    _state.value = _state.value.copy(saving = false)
                    load()
                    onDone()
                }
                .onFailure { _state.value = _state.value.copy(saving = false, error = it.friendlyMessage()) }
        }
    }

    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // A failed server logout is swallowed, so onDone and authStore.clear() run either way;
            // onDone runs before the stored auth is cleared.
            runCatching { repository.api.logout() }
            onDone()
            authStore.clear()
        }
    }

}
