/*
 * Shows a filterable list of cards from MyCardsViewModel. It builds the view model from api and
 * cardsVersion, collects its state, and renders four filter pills. Each pill reloads the view
 * model with a group key. Below the pills it shows a loading message, an error with retry, an
 * empty state leading to onCreate, or the card list.
 */
package com.pelvotra.app.ui.me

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.ui.components.AppTopBar
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.FilterPill
import com.pelvotra.app.ui.components.NeedCard
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.tertiaryText
import kotlinx.coroutines.flow.StateFlow

@Composable
fun MyCardsScreen(
    api: ApiService,
    cardsVersion: StateFlow<Int>,
    onBack: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onCreate: () -> Unit,
) {
    // viewModel() only calls this factory when no instance exists yet for the owner, so later api
    // or cardsVersion arguments are ignored. The unchecked cast holds because only
    // MyCardsViewModel is ever requested.
    val vm: MyCardsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MyCardsViewModel(api, cardsVersion) as T
    })
    // Each new state emission recomposes the screen.
    val s by vm.state.collectAsState()

    Column(Modifier.fillMaxSize().background(background)) {
        AppTopBar("我的需求", onBack = onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = pagePadding, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pill shows as selected when s.group equals its key string, so these keys must
            // match the ones the view model stores.
            FilterPill("进行中", s.group == "active") { vm.load("active") }
            FilterPill("审核中", s.group == "review") { vm.load("review") }
            FilterPill("已隐藏", s.group == "paused") { vm.load("paused") }
            FilterPill("已结束", s.group == "closed") { vm.load("closed") }
        }
        Spacer(Modifier.height(10.dp))

        // Branch order matters: loading hides any error or list, and an error takes precedence
        // over an empty list.
        when {
            s.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = tertiaryText, fontSize = 13.sp)
            }
            // Retry reloads whichever group is currently selected.
            s.error != null -> ErrorState(s.error ?: "") { vm.load(s.group) }
            s.cards.isEmpty() -> EmptyState("还没有需求", "发一张，看看有没有人一起", "发布需求", onCreate)
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = pagePadding, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keys must be unique card ids, or LazyColumn throws; keying keeps item identity
                // across reloads.
                items(s.cards, key = { it.id }) { NeedCard(it) { onOpenCard(it.id) } }
            }
        }
    }
}
