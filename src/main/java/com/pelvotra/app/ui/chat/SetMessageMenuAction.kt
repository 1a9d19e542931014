/*
 * Stores the given message in shared state as the one whose menu is shown.
 */
package com.pelvotra.app.ui.chat

import androidx.compose.runtime.MutableState
import com.pelvotra.app.data.Message

private class SetMessageMenuAction(
    private val message: Message,
    private val messageMenuDelegate: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        messageMenuDelegate.value = message
    }
}
