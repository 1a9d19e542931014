/*
 * Sends one feedback submission through the API and exposes its progress as a state flow:
 * submitting while the request runs, then either submitted or a readable error message.
 */
package com.pelvotra.app.ui.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.CreateFeedbackRequest
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackSubmitViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(FeedbackSubmitState())
    val state: StateFlow<FeedbackSubmitState> = _state.asStateFlow()

    /**
     * [onFailure] fires only on a terminal failed submit (not on in-flight).
     */
    fun submit(content: String, imageIds: List<Long>, onFailure: () -> Unit = {}) {
        viewModelScope.launch {
            // Each attempt replaces the whole state, so a submitted flag or error from an earlier
            // attempt is cleared as soon as a new submit starts.
            _state.value = FeedbackSubmitState(submitting = true)
            try {
                api.submitFeedback(CreateFeedbackRequest(content = content, imageIds = imageIds))
                _state.value = FeedbackSubmitState(submitted = true)
            } catch (e: Throwable) {
                // The state is rebuilt with only the error set, and this happens before onFailure
                // is called.
                _state.value = FeedbackSubmitState(error = e.friendlyMessage())
                onFailure()
            }
        }
    }
}
