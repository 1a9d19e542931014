/*
 * Shows the signed-in user's list of interests, with loading, error, empty and pull-to-refresh
 * states, and lets each entry open its card, open a chat or be withdrawn. MyInterestsScreen gets a
 * MyInterestsViewModel built from the given ApiService, reads its state and sends it load, resume
 * and withdraw calls. Each list item is drawn by InterestCard, which only reports taps back
 * through lambdas. The withdraw dialog is driven by one piece of screen state, withdrawTarget,
 * which the card sets and the dialog clears.
 */
package com.pelvotra.app.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.Interest
import com.pelvotra.app.data.interestStatusLabel
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.PrimaryButton
import com.pelvotra.app.ui.components.SecondaryButton
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.Line
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.SurfaceWhite
import com.pelvotra.app.ui.theme.TertiaryText

/**
 * 我的意向页。
 * 意向状态 0 可撤回，1 可去聊天，其余状态仅展示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyInterestsScreen(
    api: ApiService,
    onBack: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onOpenChat: (Long, String?) -> Unit,
    onGoHall: () -> Unit,
) {
    // viewModel() reuses the instance already stored for the current ViewModelStoreOwner, so this
    // factory runs only the first time; a different api passed on later recompositions does not
    // reach the existing ViewModel.
    val vm: MyInterestsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // create ignores modelClass and always builds a MyInterestsViewModel, so the cast
            // holds only because this call site asks for that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MyInterestsViewModel(api) as T
        }
    )
    // Each new state value from the ViewModel triggers a recomposition of this screen.
    val state by vm.state.collectAsState()
    // Held with remember rather than rememberSaveable, so an open withdraw dialog is lost on
    // configuration changes.
    var withdrawTarget by remember { mutableStateOf<Interest?>(null) }

    // 每次回到此页都通知 ViewModel 刷新
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }

    Column(Modifier.fillMaxSize().background(Background)) {
        AppTopBar("我的意向", onBack = onBack)
        // Branch order matters: loading hides everything, and an error takes over the page only
        // while the list is empty; with an error and, say, 3 loaded interests, the list is still
        // shown and the error is not displayed here.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = TertiaryText, fontSize = 13.sp)
            }
            state.error != null && state.interests.isEmpty() ->
                ErrorState(message = state.error.orEmpty()) { vm.load() }
            // Reached only with no loading and no error, so this means the request succeeded with
            // zero interests.
            state.interests.isEmpty() ->
                EmptyState("还没有表达过意向", "去大厅看看，有没有想一起的人", "去大厅", onGoHall)
            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { vm.load(true) },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = pagePadding, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by id keeps each row's identity when the list changes; ids must be
                    // unique, since LazyColumn rejects duplicate keys. The chat action does
                    // nothing when conversationId is null.
                    items(state.interests, key = { it.id }) { interest ->
                        InterestCard(
                            interest = interest,
                            onDetail = { onOpenCard(interest.cardId) },
                            onWithdraw = { withdrawTarget = interest },
                            onChat = { interest.conversationId?.let { onOpenChat(it, interest.cardTitle) } }
                        )
                    }
                }
            }
        }
    }

    // The dialog shows whenever a target is set; the confirm button clears the target before
    // calling withdraw, using the id captured in this let so it stays valid after the state is
    // reset.
    withdrawTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { withdrawTarget = null },
            confirmButton = {
                TextButton(onClick = { withdrawTarget = null; vm.withdraw(target.id) }) { Text("确认撤回") }
            },
            dismissButton = {
                TextButton(onClick = { withdrawTarget = null }) { Text("取消") }
            },
            title = { Text("撤回意向？") },
            text = { Text("撤回后，对方将看不到你这次意向。") }
        )
    }
}

/**
 * Stateless card for one interest: title and status label on top, an optional note, then the
 * relative time and the action buttons chosen by status.
 */
@Composable
private fun InterestCard(
    interest: Interest,
    onDetail: () -> Unit,
    onWithdraw: () -> Unit,
    onChat: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceWhite,
        border = BorderStroke(1.dp, Line)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take only the space left after the status label, so a
                // long title is cut with an ellipsis instead of pushing the label off the row; a
                // null title shows as empty.
                Text(
                    text = interest.cardTitle.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.width(8.dp))
                Text(interestStatusLabel(interest.status), color = SecondaryText, fontSize = 12.sp)
            }
            // A null, empty or whitespace-only note adds neither the text nor its 8dp spacer.
            if (!interest.note.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "「${interest.note}」",
                    color = SecondaryText,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(relativeTime(interest.createdAt), color = TertiaryText, fontSize = 11.sp)
                // This weighted spacer takes up the free width, pushing the buttons to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                SecondaryButton("查看需求", onClick = onDetail)
                // This when has no else, so any status other than 0 or 1 leaves only the detail
                // button.
                when (interest.status) {
                    0 -> {
                        Spacer(Modifier.width(8.dp))
                        SecondaryButton("撤回", onClick = onWithdraw)
                    }
                    1 -> {
                        Spacer(Modifier.width(8.dp))
                        PrimaryButton("去聊天", onClick = onChat)
                    }
                }
            }
        }
    }
}
