/*
 * Loads the user's feedback list from the API into a state flow, first at creation and again on
 * resume when the LoadGate allows it, keeping shown items during refreshes.
 */
package com.pelvotra.app.ui.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MyFeedbackViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(MyFeedbackState())
    val state: StateFlow<MyFeedbackState> = _state.asStateFlow()

    private val gate = LoadGate(freshMillis = 60_000)

    init { load() }

    fun onResume() {
        if (gate.shouldRefreshOnResume()) load()
    }

    fun load() {
        gate.launch(viewModelScope) {
            // The spinner shows only when no items exist yet, so a refresh keeps the current list
            // visible; any old error is cleared.
            _state.value = _state.value.copy(loading = _state.value.items.isEmpty(), error = null)
            try {
                _state.value = MyFeedbackState(items = api.myFeedback(), loading = false, error = null)
                // Only a successful fetch reaches markLoaded; a failure skips it.
                gate.markLoaded()
            } catch (e: Throwable) {
                // On failure the existing items stay, and the error is shown beside them.
                _state.value = _state.value.copy(loading = false, error = e.friendlyMessage())
            }
        }
    }
}
