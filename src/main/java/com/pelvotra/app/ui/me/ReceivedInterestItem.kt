package com.pelvotra.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvotra.app.data.Interest

/**
 * Supplies one lazy-list row; index must be within items, or items[index] throws.
 */
internal class ReceivedInterestItem(
    private val items: List<Interest>,
    private val onOpenCard: (Interest) -> Unit,
    private val vm: ReceivedInterestsViewModel,
    private val onOpenChat: (Long, Interest) -> Unit,
    private val onOpenUser: (Interest) -> Unit,
    private val state: State<ReceivedInterestsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // actionId holds a single id, so at most one row shows as busy.
        val busy = state.value.actionId == item.id
        // Keyed on item and callbacks, so each lambda is rebuilt only when one of them changes.
        val cardAction = remember(onOpenCard, item) { { onOpenCard(item) } }
        // Chat opens only once accept hands back a chat id.
        val chatAction = remember(vm, item, onOpenChat) {
            { vm.accept(item) { chatId -> onOpenChat(chatId, item) } }
        }
        val vmAction = remember(vm, item) { { vm.decline(item) } }
        val chatInfoAction = remember(item, onOpenChat) { { onOpenChat(item.id, item) } }
        val userAction = remember(onOpenUser, item) { { onOpenUser(item) } }
        ReceivedInterestCard(item, busy, cardAction, chatAction, vmAction, chatInfoAction, userAction)
    }
}
