/*
 * Runs release checks in the view model scope and publishes each outcome by replacing UpdateState
 * on a StateFlow. Manual checks try once and set a message when the fetch fails or nothing newer
 * exists. The automatic check runs at most once per process and retries silently. dismiss and
 * clearMessage each clear one field after the UI has shown it.
 */
package com.pelvotra.app.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvotra.app.data.UpdateChecker
import com.pelvotra.app.data.UpdateInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel : ViewModel() {
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** 手动检查：无结果时给出提示 */
    fun checkManual() = check(showNone = true)

    /**
     * 应用每次启动只自动检查一次（进程级标记），
     * 之后重复调用直接忽略。
     */
    fun checkAuto() {
        if (autoChecked) return
        autoChecked = true
        check(showNone = false)
    }

    private fun check(showNone: Boolean) {
        // 已有一次检查在跑（后台/手动）就跳过，避免重复请求
        if (_state.value.checking) return
        viewModelScope.launch {
            _state.value = _state.value.copy(checking = true, message = null)
            // 自动检查失败时静默重试；手动检查不重试，失败直接告知用户。
            val attempts = if (showNone) 1 else 3
            var info: UpdateInfo? = null
            for (i in 0 until attempts) {
                info = UpdateChecker.latestRelease()
                if (info != null || showNone) break
                // When attempts is 3, a null fetch waits 2 s before the second and third tries but
                // not after the last, so the worst case is two delays.
                if (i < attempts - 1) delay(2_000)
            }
            // A fetched release that is not newer counts as no update; no release at all means the
            // check failed.
            val found = info?.takeIf { UpdateChecker.isNewer(it.version) }
            // The whole state is replaced, so any earlier update is dropped when this check finds
            // none.
            _state.value = UpdateState(
                checking = false,
                update = found,
                message = when {
                    // Automatic checks never set text, and a found release is shown through update
                    // rather than a message.
                    !showNone || found != null -> null
                    info == null -> "检查更新失败，请稍后重试"
                    else -> "已经是最新版本"
                }
            )
        }
    }

    fun dismiss() {
        _state.value = _state.value.copy(update = null)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    private companion object {
        @Volatile private var autoChecked = false
    }
}
