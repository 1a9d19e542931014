/*
 * Exposes public config as a StateFlow starting from defaults; refresh swaps it in only on
 * success, keeping the old value on failure.
 */
package com.pelvotra.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLimits {
    private val _state = MutableStateFlow(PublicConfig())
    val state: StateFlow<PublicConfig> = _state.asStateFlow()

    suspend fun refresh(api: ApiService) {
        runCatching { api.publicConfigs() }
            .onSuccess { _state.value = it }
    }
}
