/*
 * Renders the tablet setup form from a TabletSetupScreenState and reports every user action upward
 * as a SetupEvent through onEvent, so none of these composables hold or change setup state
 * themselves. The flow runs top to bottom: enter the API base, admin phone and password, log in,
 * then pick a tablet from a paged dropdown. After that, a bootstrap preview shows the bound
 * tablet, room and script, and its confirm button sends ConfirmClicked. The auth state gates the
 * form: the credential fields lock only while logging in, and the tablet picker works only once
 * authenticated.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val appUpdateLabel: @Composable RowScope.() -> Unit = { Text("应用更新") }

/**
 * With no RowScope receiver, this fits only slots typed as plain () -> Unit.
 */
private val tabletNumberLabel: @Composable () -> Unit = { Text("平板号") }

/**
 * The LazyItemScope receiver means this can only be used inside a lazy list item block.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
  Row(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Fixed 18dp square, so the spinner keeps one size however wide the row is.
    CircularProgressIndicator(modifier = Modifier.height(18.dp).width(18.dp), color = Color(0xFF67E8F9), strokeWidth = 2.dp)
    Text("加载中", color = Color(0xFFA1A1AA), fontSize = 13.sp)
  }
}

private val confirmAndSaveLabel: @Composable RowScope.() -> Unit = { Text("确认并保存配置") }

/**
 * Root of the screen. imePadding is applied before verticalScroll, so the scroll viewport shrinks
 * when the keyboard appears and the lower fields can still be scrolled into view; the card inside
 * holds the header and the form.
 */
@Composable
fun TabletSetupScreen(
    state: TabletSetupScreenState,
    onEvent: (SetupEvent) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .background(Color(0xFF18181B), RoundedCornerShape(8.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SetupHeader()
            SetupForm(state = state, onEvent = onEvent)
        }
    }
}

/**
 * Static title block with no inputs or state, so it never recomposes for form changes.
 */
@Composable
private fun SetupHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "System Setup",
            color = Color(0xFF67E8F9),
            fontSize = 13.sp
        )
        Text(
            text = "系统配置",
            color = Color.White,
            fontSize = 30.sp
        )
        Text(
            text = "配置 API 基址、管理员登录信息和平板号，确认平板绑定的房间和剧本后保存。",
            color = Color(0xFFA1A1AA)
        )
    }
}

/**
 * Derives the loggingIn and authenticated flags once from authState and passes them down. The
 * credential fields are disabled only during LoggingIn and stay editable after login, while the
 * tablet picker is enabled only in Authenticated.
 */
@Composable
private fun SetupForm(
    state: TabletSetupScreenState,
    onEvent: (SetupEvent) -> Unit
) {
    val loggingIn = state.authState is SetupAuthState.LoggingIn
    val authenticated = state.authState is SetupAuthState.Authenticated
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SetupTextField(
            value = state.form.apiBase,
            label = "后端 API 基址",
            placeholder = "例如 http://192.168.8.11:22201",
            enabled = !loggingIn,
            keyboardType = KeyboardType.Uri,
            onValueChange = { onEvent(SetupEvent.ApiBaseChanged(it)) }
        )
        SetupTextField(
            value = state.form.adminPhone,
            label = "管理员手机号",
            placeholder = "管理员手机号",
            enabled = !loggingIn,
            keyboardType = KeyboardType.Phone,
            onValueChange = { onEvent(SetupEvent.AdminPhoneChanged(it)) }
        )
        // No keyboardType is passed, so the password uses the default Text keyboard; isPassword
        // only masks what is drawn, and the raw text still goes out in PasswordChanged.
        SetupTextField(
            value = state.form.password,
            label = "管理员密码",
            placeholder = "修改或保存配置前必须重新输入密码",
            isPassword = true,
            enabled = !loggingIn,
            onValueChange = { onEvent(SetupEvent.PasswordChanged(it)) }
        )
        LoginActions(authState = state.authState, onEvent = onEvent)
        TabletPicker(
            enabled = authenticated,
            form = state.form,
            state = state.tabletSelectState,
            onEvent = onEvent
        )
        // The confirm callback is wrapped here, so BootstrapPreview and ConfirmPanel never need to
        // know about SetupEvent.
        BootstrapPreview(bootstrapPreviewState = state.bootstrapPreviewState, onConfirm = { onEvent(SetupEvent.ConfirmClicked) })
        // A blank or whitespace-only error hides the box entirely instead of drawing an empty red
        // bar.
        if (state.error.isNotBlank()) {
            ErrorMessage(error = state.error)
        }
    }
}

/**
 * Shared styled single-line field. value is shown as given and each edit is forwarded unchanged to
 * onValueChange, so the text only updates after the caller feeds the new value back through state.
 */
@Composable
private fun SetupTextField(
    enabled: Boolean,
    label: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    value: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            disabledTextColor = Color(0xFF71717A),
            focusedContainerColor = Color(0xFF09090B),
            unfocusedContainerColor = Color(0xFF09090B),
            disabledContainerColor = Color(0xFF09090B),
            focusedLabelColor = Color(0xFF67E8F9),
            unfocusedLabelColor = Color(0xFFA1A1AA)
        )
    )
}

/**
 * The login button is disabled while LoggingIn, so repeated taps cannot queue extra LoginClicked
 * events; its label switches to an in-progress text during that time.
 */
@Composable
private fun LoginActions(
    authState: SetupAuthState,
    onEvent: (SetupEvent) -> Unit
) {
    val loggingIn = authState is SetupAuthState.LoggingIn
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = { onEvent(SetupEvent.LoginClicked) },
                enabled = !loggingIn,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF06B6D4),
                    contentColor = Color(0xFF091114)
                )
            ) {
                Text(if (loggingIn) "登录中..." else "登录并加载平板")
            }
            Spacer(Modifier.width(12.dp))
            // The smart cast to Authenticated is what gives access to session.user.phone for the
            // logged-in caption; every other state shows a hint to log in first.
            if (authState is SetupAuthState.Authenticated) {
                Text(
                    text = "已登录：${authState.session.user.phone}",
                    color = Color(0xFFA7F3D0),
                    fontSize = 13.sp
                )
            } else {
                Text(
                    text = "登录后选择平板号",
                    color = Color(0xFFA1A1AA),
                    fontSize = 13.sp
                )
            }
        }
        // The update button has no enabled flag, so OpenUpdatePage can be sent in any auth state,
        // even before login.
        Button(
            onClick = { onEvent(SetupEvent.OpenUpdatePage) },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF27272A),
                contentColor = Color.White
            )
        ) {
            Text("下载并安装新版本")
        }
    }
}

/**
 * Tablet search field plus dropdown with infinite scroll. The field text is form.tabletId, so the
 * search query and the chosen tablet number are the same value. The list asks for more pages when
 * the user scrolls near its end.
 */
@Composable
private fun TabletPicker(
    enabled: Boolean,
    form: TabletSetupForm,
    state: TabletSelectState,
    onEvent: (SetupEvent) -> Unit
) {
    val listState = rememberLazyListState()
    // The remember keys rebuild the derived state whenever the item count, hasMore or loading
    // changes, because those are plain captured values. Scrolling is picked up because
    // listState.layoutInfo is snapshot state read inside derivedStateOf.
    val shouldLoadMore by remember(state.items.size, state.hasMore, state.loading) {
        derivedStateOf {
            // With nothing laid out yet, the last visible index falls back to -1.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Fires within three rows of the end. Example: with 20 items, lastIndex is 19 and the
            // threshold is 17, so loading starts once row 17 is visible. With an empty list the
            // threshold is -3, so -1 already passes and a load is requested whenever hasMore is
            // true and nothing is loading.
            lastVisible >= state.items.lastIndex - 2 && state.hasMore && !state.loading
        }
    }
    // Keyed on the boolean, so LoadMoreTablets is sent once per false-to-true change. When loading
    // becomes true the flag drops to false, which re-arms it for the next page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) onEvent(SetupEvent.LoadMoreTablets)
    }

    val itemContent = remember(state.items, onEvent) { TabletPickerItemContent(state.items, onEvent) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Gaining focus sends OpenTabletSelect, and each edit sends TabletQueryChanged. The number
        // keyboard only affects the on-screen keyboard, so pasted text is still passed through.
        OutlinedTextField(
            value = form.tabletId,
            onValueChange = { onEvent(SetupEvent.TabletQueryChanged(it)) },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) onEvent(SetupEvent.OpenTabletSelect)
                },
            enabled = enabled,
            label = { Text("平板号") },
            placeholder = { Text(if (enabled) "输入平板号搜索，留空浏览列表" else "登录后选择平板号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                disabledTextColor = Color(0xFF71717A),
                focusedContainerColor = Color(0xFF09090B),
                unfocusedContainerColor = Color(0xFF09090B),
                disabledContainerColor = Color(0xFF09090B),
                focusedLabelColor = Color(0xFF67E8F9),
                unfocusedLabelColor = Color(0xFFA1A1AA)
            )
        )
        // Needs both showDialog and enabled, so the dropdown stays hidden while not authenticated
        // even if showDialog is still set.
        if (state.showDialog && enabled) {
            // heightIn(max = 240.dp) gives the LazyColumn a bounded height. This lets it sit
            // inside the outer vertical scroll and scroll on its own past about 240dp of rows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .background(Color(0xFF09090B), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth(),
                    state = listState
                ) {
                    // Rows are keyed by tablet id, so Compose keeps row identity as pages are
                    // appended. Ids must be unique across all loaded pages, because LazyColumn
                    // rejects duplicate keys.
                    items(
                        count = state.items.size,
                        key = TabletPickerKeyFunction({ it.id }, state.items)
                    ) { index -> itemContent(this, index) }
                    // While a page is loading, a spinner row is appended after the current items
                    // rather than replacing them.
                    if (state.loading) {
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.width(20.dp).height(20.dp),
                                    color = Color(0xFF67E8F9),
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                    }
                    // Shows the empty message only once loading has finished. A blank query means
                    // the list itself is empty; otherwise the search found no match.
                    if (!state.loading && state.items.isEmpty()) {
                        item {
                            Text(
                                text = if (form.tabletId.isBlank()) "暂无平板" else "未找到该平板号",
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                color = Color(0xFFA1A1AA)
                            )
                        }
                    }
                    // List errors render inside the dropdown, separate from the screen-level error
                    // shown under the form.
                    if (state.error.isNotBlank()) {
                        item {
                            Text(
                                text = state.error,
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                color = Color(0xFFFECACA)
                            )
                        }
                    }
                    // The collapse row is hidden while loading and sends DismissTabletSelect when
                    // tapped.
                    if (!state.loading) {
                        item {
                            Text(
                                text = "收起",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onEvent(SetupEvent.DismissTabletSelect) }
                                    .padding(12.dp),
                                color = Color(0xFF71717A)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Internal rather than private, so it can be used outside this screen. The whole row is clickable
 * and hands back the same TabletOption it displays. A blank remark or room name is replaced with
 * placeholder text, and isActive picks between the enabled and disabled labels.
 */
@Composable
internal fun TabletOptionRow(
    item: TabletOption,
    onChooseTablet: (TabletOption) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChooseTablet(item) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = "#${item.id} ${item.remark.ifBlank { "未填写备注" }}",
            color = Color.White
        )
        Text(
            text = "${item.roomName.ifBlank { "未绑定房间" }} / ${if (item.isActive) "启用" else "停用"}",
            color = Color(0xFFA1A1AA),
            fontSize = 13.sp
        )
    }
}

/**
 * Maps the preview state to UI: Empty draws nothing, Loading shows a spinner with a confirming
 * message, and Loaded shows the confirm panel carrying the fetched bootstrap.
 */
@Composable
private fun BootstrapPreview(
    bootstrapPreviewState: BootstrapPreviewState,
    onConfirm: () -> Unit
) {
    when (bootstrapPreviewState) {
        BootstrapPreviewState.Empty -> Unit
        BootstrapPreviewState.Loading -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF052E2F), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.height(18.dp).width(18.dp),
                    color = Color(0xFFA7F3D0),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在确认绑定信息...",
                    color = Color(0xFFA7F3D0)
                )
            }
        }
        is BootstrapPreviewState.Loaded -> ConfirmPanel(bootstrap = bootstrapPreviewState.bootstrap, onConfirm = onConfirm)
    }
}

/**
 * Shows the tablet id and remark, the room name and the script name from the bootstrap, with a
 * button that calls onConfirm. Unlike TabletOptionRow, a blank remark or name is printed as is,
 * with no placeholder.
 */
@Composable
private fun ConfirmPanel(
    bootstrap: PlayerBootstrap,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF052E2F), RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "绑定信息已确认",
            color = Color(0xFFA7F3D0)
        )
        Text(
            text = "平板：#${bootstrap.tablet.id} ${bootstrap.tablet.remark}",
            color = Color.White
        )
        Text(
            text = "房间：${bootstrap.room.name}",
            color = Color(0xFFCCFBF1)
        )
        Text(
            text = "剧本：${bootstrap.script.name}",
            color = Color(0xFFCCFBF1)
        )
        Spacer(Modifier.height(4.dp))
        Button(
            onClick = onConfirm,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF06B6D4),
                contentColor = Color(0xFF091114)
            )
        ) {
            Text("保存配置并进入播放器")
        }
    }
}

/**
 * Screen-level error box. The caller only invokes it for a non-blank error, so there is no empty
 * check here.
 */
@Composable
private fun ErrorMessage(error: String) {
    Text(
        text = error,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF450A0A), RoundedCornerShape(6.dp))
            .padding(12.dp),
        color = Color(0xFFFECACA)
    )
}
