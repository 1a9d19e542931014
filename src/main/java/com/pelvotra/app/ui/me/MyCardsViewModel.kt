package com.pelvotra.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class MyCardsViewModel(
    private val api: ApiService,
    cardsVersion: StateFlow<Int>? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(MyCardsState())
    val state: StateFlow<MyCardsState> = _state.asStateFlow()

    init {
        load("active")
        // Whenever cardsVersion changes, refresh this list silently.
        // drop(1) skips the initial value.
        if (cardsVersion != null) {
            viewModelScope.launch {
                // StateFlow conflates values, so several quick version bumps may trigger only one
                // refresh.
                cardsVersion.drop(1).collect { refreshSilently() }
            }
        }
    }

    fun load(group: String) {
        viewModelScope.launch {
            // Clears any earlier error so a retry shows only the spinner.
            _state.value = _state.value.copy(group = group, loading = true, error = null)
            // A reply for a group the user has since left is dropped; that group's own load sets
            // the list.
            runCatching { api.myCards(group, "1") }
                .onSuccess { cards ->
                    if (_state.value.group == group) _state.value = _state.value.copy(cards = cards, loading = false)
                }
                .onFailure { e ->
                    if (_state.value.group == group) _state.value = _state.value.copy(loading = false, error = e.friendlyMessage())
                }
        }
    }

    /** Re-fetch the current group without showing the spinner or touching error. */
    private fun refreshSilently() {
        // The group is read when the version changes, so a silent refresh never switches groups;
        // its reply is dropped if the user has switched groups meanwhile.
        val group = _state.value.group
        viewModelScope.launch {
            // A failed refresh is dropped, so the current cards and error stay as they were.
            runCatching { api.myCards(group, "1") }
                .onSuccess { cards ->
                    if (_state.value.group == group) _state.value = _state.value.copy(cards = cards, loading = false)
                }
        }
    }
}
