/*
 * Receives emitted item indices and asks the view model for the next page once an index comes near
 * the end of the list.
 */
package com.pelvotra.app.ui.hall

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val vm: HallViewModel,
    private val stateDelegate: State<HallState>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 10 cards, index 7 or higher triggers a load. This only happens when cards exist,
        // more pages remain, and no page load is already running.
        if (value >= stateDelegate.value.cards.size - 3 && stateDelegate.value.cards.isNotEmpty() && stateDelegate.value.hasMore && !stateDelegate.value.loadingMore) {
            vm.loadMore()
        }
    }
}
