/*
 * Drives the login, registration, email-code and password-reset screens through a single
 * AuthUiState exposed as a StateFlow. Each action first validates its input and, on failure,
 * writes an error and returns before any network call. Otherwise it launches in viewModelScope,
 * sets loading and clears error, calls the repository or its api, and on failure stores
 * friendlyMessage(). A successful login or registration is saved to AuthStore before the caller's
 * onSuccess runs. Sending a code sets countdown to 60 and starts a ticker that counts it down once
 * per second.
 */
package com.pelvotra.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.AppRepository
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.EmailCodeRequest
import com.pelvotra.app.data.ResetPasswordRequest
import com.pelvotra.app.data.friendlyMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repository: AppRepository,
    private val authStore: AuthStore
) : ViewModel() {
    /**
     * Every update goes through copy(), so fields an action does not touch keep their current
     * values.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Kept so startCountdown can cancel the previous ticker, which stops two loops from
     * decrementing the same countdown.
     */
    private var countdownJob: Job? = null

    /**
     * isBlank rejects input that is only whitespace. The username is trimmed only when saved, and
     * the password is stored exactly as typed.
     */
    fun login(username: String, password: String, onSuccess: () -> Unit) {
        if (username.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "\u8bf7\u8f93\u5165\u7528\u6237\u540d\u548c\u5bc6\u7801")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { repository.login(username, password) }
                .onSuccess {
                    // Saving happens before onSuccess, so whatever the callback opens can read the
                    // stored session.
                    authStore.save(it, justRegistered = false, username = username.trim(), password = password)
                    _state.value = _state.value.copy(loading = false)
                    onSuccess()
                }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }

    /**
     * Each public entry point differs only in the purpose string passed to the shared private
     * sendCode.
     */
    fun sendCode(email: String, ticket: String) = sendCode(email, ticket, "register")

    fun sendResetCode(email: String, ticket: String) = sendCode(email, ticket, "reset_password")

    private fun sendCode(email: String, ticket: String, purpose: String) {
        if (email.isBlank()) {
            _state.value = _state.value.copy(error = "\u8bf7\u8f93\u5165\u5b66\u6821\u90ae\u7bb1")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                repository.api.emailCode(EmailCodeRequest(email = email.trim(), purpose = purpose, ticket = ticket))
            }.onSuccess { response ->
                _state.value = _state.value.copy(loading = false, countdown = 60, devCode = response.devCode)
                startCountdown()
            }.onFailure {
                _state.value = _state.value.copy(loading = false, error = it.friendlyMessage())
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown. For example, " 123456 " passes
     * after trimming but "12345" fails. "abcdefgh" fails for having no digit, while "abc12345"
     * passes with 8 characters, letters and a digit.
     */
    fun resetPassword(email: String, code: String, password: String, confirm: String, onSuccess: () -> Unit) {
        val validationError = when {
            email.isBlank() -> "\u8bf7\u8f93\u5165\u5b66\u6821\u90ae\u7bb1"
            !code.trim().matches(Regex("^\\d{6}$")) -> "\u9a8c\u8bc1\u7801\u4e3a 6 \u4f4d\u6570\u5b57"
            !password.matches(Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,32}$")) -> "\u5bc6\u7801\u9700\u4e3a 8\u201332 \u4f4d\uff0c\u4e14\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57"
            password != confirm -> "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"
            else -> null
        }
        if (validationError != null) { _state.value = _state.value.copy(error = validationError); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                repository.api.resetPassword(ResetPasswordRequest(email.trim(), code.trim(), password))
            }.onSuccess {
                // Replacing the whole state also resets countdown and devCode to their defaults.
                _state.value = AuthUiState()
                onSuccess()
            }.onFailure {
                _state.value = _state.value.copy(loading = false, error = it.friendlyMessage())
            }
        }
    }

    fun register(username: String, password: String, email: String, code: String, nickname: String, onSuccess: () -> Unit) {
        if (username.isBlank() || password.isBlank() || email.isBlank() || code.isBlank()) {
            _state.value = _state.value.copy(error = "\u8bf7\u5b8c\u6574\u586b\u5199\u6ce8\u518c\u4fe1\u606f")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // A blank nickname falls back to the username as typed.
            runCatching { repository.register(username, password, email, code, nickname.ifBlank { username }) }
                .onSuccess {
                    // Registration saves with justRegistered = true, while a plain login saves with
                    // false.
                    authStore.save(it, justRegistered = true, username = username.trim(), password = password)
                    _state.value = _state.value.copy(loading = false)
                    onSuccess()
                }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.friendlyMessage()) }
        }
    }

    /**
     * Only the error is cleared; loading and countdown stay as they are.
     */
    fun clearError() { _state.value = _state.value.copy(error = null) }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // The condition is re-read on every pass, so a countdown started at 60 runs 60
            // one-second steps before the loop stops at 0.
            while (_state.value.countdown > 0) {
                delay(1000)
                _state.value = _state.value.copy(countdown = _state.value.countdown - 1)
            }
        }
    }
}
