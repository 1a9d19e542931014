/*
 * Renders the main hall feed: a header that switches between branding and a search field, a scene
 * filter row, and a paged list of cards, all driven by the state flow of a HallViewModel built
 * from the passed ApiService. User actions go one way into the view model (search, selectScene,
 * refresh, loadMore), and the screen redraws from whatever state it collects back. Paging needs no
 * button: an effect watches the list's last visible index and asks for more cards near the end.
 * Navigation and login are handed back to the caller through the lambda parameters.
 */
package com.pelvotra.app.ui.hall

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvotra.app.R
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.scenes
import com.pelvotra.app.ui.components.EmptyState
import com.pelvotra.app.ui.components.ErrorState
import com.pelvotra.app.ui.components.FilterPill
import com.pelvotra.app.ui.components.pagePadding
import com.pelvotra.app.ui.theme.background
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.tertiaryText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HallScreen(
    api: ApiService,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onOpenUser: (Long) -> Unit,
    onCreate: () -> Unit,
) {
    // The factory only runs when no HallViewModel exists yet for the current ViewModelStoreOwner,
    // so the api captured here is used once; later recompositions with a different api reuse the
    // existing instance.
    val vm: HallViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HallViewModel(api) as T
    })
    val state by vm.state.collectAsState()
    var searching by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    // Saved across recreation so that a configuration change does not look like a login change;
    // only the search flags above are lost on recreation, since they use plain remember.
    var lastLoggedIn by rememberSaveable { mutableStateOf(loggedIn) }

    // The effect also runs on first composition, but lastLoggedIn starts equal to loggedIn, so
    // nothing happens then. Example: loggedIn goes false to true, the values differ, lastLoggedIn
    // becomes true and the feed reloads once; after a rotation the saved true matches and no
    // reload happens.
    LaunchedEffect(loggedIn) {
        if (loggedIn != lastLoggedIn) {
            lastLoggedIn = loggedIn
            vm.refresh()
        }
    }

    // Restarting on cards.size keeps the captured state current and makes snapshotFlow re-emit the
    // present index, so another loadMore can fire if the user is still near the bottom after a
    // page arrives. hasMore is only a restart key here; the check below does not read it.
    LaunchedEffect(listState, state.hasMore, state.cards.size) {
        snapshotFlow {
            // Indexes count every LazyColumn item, and the scenes row and header sit at 0 and 1,
            // so card i is item i+2. With 20 cards the check fires once the last visible index
            // reaches 17, which is card 15. With no visible items the index falls back to 0, so a
            // list of 3 or fewer cards always qualifies.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        }.collect { idx ->
            if (state.cards.isNotEmpty() && idx >= state.cards.size - 3) vm.loadMore()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In search mode the text field replaces the logo, title and login button, and the
            // tappable search pill below is hidden.
            if (searching) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    Modifier.weight(1f),
                    textStyle = TextStyle(color = ink, fontSize = 14.sp),
                    placeholder = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SearchIcon()
                            Spacer(Modifier.width(4.dp))
                            Text("搜索需求", color = tertiaryText, fontSize = 13.sp)
                        }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide(); vm.search(input)
                    }),
                    shape = CircleShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = softBackground,
                        unfocusedContainerColor = softBackground,
                        focusedBorderColor = line,
                        unfocusedBorderColor = line,
                    )
                )
                // Leaving search clears the local text and also sends an empty query, so the view
                // model's keyword is reset along with the field.
                IconButton(onClick = { searching = false; input = ""; vm.search("") }) {
                    CloseIcon()
                }
            } else {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(9.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("狮山见", color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                    Text("看看今天谁需要你", color = tertiaryText, fontSize = 11.sp)
                }
                Spacer(Modifier.weight(1f))
                // The login entry appears only while logged out; logging in later triggers the
                // refresh effect above.
                if (!loggedIn) {
                    TextButton(onClick = onLogin) {
                        UserOutlineIcon(ink, 18f)
                        Spacer(Modifier.width(4.dp))
                        Text("登录 / 注册", color = ink, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }

        if (!searching) {
            // Tapping this pill only flips the header into search mode; it does not send a query.
            Surface(
                onClick = { searching = true },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pagePadding)
                    .padding(bottom = 10.dp),
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 1.dp
            ) {
                Row(
                    Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SearchIcon()
                    Spacer(Modifier.width(6.dp))
                    Text("搜索需求…", color = tertiaryText, fontSize = 13.sp)
                }
            }
        }

        // A pull passes true to refresh, while the login effect and the error retry call it with
        // no argument; the spinner follows state.refreshing, not a local flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { vm.refresh(true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Scene filter
                item(key = "scenes", contentType = "scenes") {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = pagePadding),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The "all" pill is selected when no scene is set; since LazyRow keys must
                        // be unique, no scene key may equal "all" or any other scene key.
                        item(key = "all") {
                            FilterPill("全部", state.scene == null) { vm.selectScene(null) }
                        }
                        items(scenes.size, key = { scenes[it].key }) { i ->
                            val (k, label, color) = scenes[i]
                            FilterPill(label, state.scene == k, color) { vm.selectScene(k) }
                        }
                    }
                }

                item(key = "header", contentType = "header") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = pagePadding, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("最新发布", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        if (state.keyword.isNotBlank()) {
                            // The active search keyword is echoed in quotes only when it is not
                            // blank.
                            Text("“${state.keyword}”", color = tertiaryText, fontSize = 12.sp)
                        }
                    }
                }

                // Branch order matters: the full-page loader, error and empty states appear only
                // while there are no cards, so a failed or ongoing load after cards exist leaves
                // the list visible.
                if (state.loading && state.cards.isEmpty()) {
                    item { LoadingItem() }
                } else if (state.error != null && state.cards.isEmpty()) {
                    // Retrying from the error state calls refresh with no argument, the same as a
                    // login change.
                    item { ErrorState(state.error.orEmpty()) { vm.refresh() } }
                } else if (state.cards.isEmpty()) {
                    item {
                        // The empty state's button reuses onCreate, so the create flow is
                        // reachable from here.
                        EmptyState(
                            "今天还没有需求",
                            "发一张，看看有没有人一起",
                            "发布需求",
                            onCreate
                        )
                    }
                } else {
                    // Cards are keyed by id, so two cards with the same id would make the list
                    // throw; keys also let rows keep their position when pages are appended.
                    items(state.cards.size, key = { state.cards[it].id }, contentType = { "card" }) { i ->
                        CardItem(state.cards[i], onOpenUser, onOpenCard)
                    }
                    // The loading-more row is appended after the last card, so it adds one to the
                    // item count the paging check sees.
                    if (state.loadingMore) {
                        item { LoadingMore() }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingItem() {
    // Used only for the first load, when there are no cards; the large vertical padding keeps the
    // message well below the header.
    Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text("加载中…", color = tertiaryText, fontSize = 13.sp)
    }
}

@Composable
private fun LoadingMore() {
    // Footer shown while another page is loading, below the existing cards.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(Modifier.size(14.dp), color = tertiaryText, strokeWidth = 2.dp)
        Spacer(Modifier.width(6.dp))
        Text("加载中…", color = tertiaryText, fontSize = 12.sp)
    }
}

@Composable
private fun SearchIcon() {
    // Decorative, so it has no content description; it is shared by the search field placeholder
    // and the search pill.
    Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = tertiaryText)
}

@Composable
private fun CloseIcon() {
    // This icon is the only control in the search header, so unlike the others it carries a
    // content description for accessibility.
    Icon(Icons.Outlined.Close, contentDescription = "关闭搜索", tint = ink)
}

@Composable
private fun UserOutlineIcon(tint: Color, size: Float) {
    // Size arrives as a Float and is converted to dp here; the login button passes 18.
    Icon(Icons.Outlined.PersonOutline, contentDescription = null, modifier = Modifier.size(size.dp), tint = tint)
}
