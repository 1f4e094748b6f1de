/*
 * Renders the tablet player's runtime screen from a server view object and a list of JSON
 * components. The screen has a header with the title, menu buttons and a clock or status label,
 * then a central stage, a strip of open activities, and a footer with private chat and voice
 * actions. RuntimePlayerLayout sorts the components by kind and activity status on every
 * recomposition. It picks the stage content from runtimeArtwork and the entry state, and routes
 * taps either to caller callbacks or to a local overlay state. All JSON reads use throwing
 * getters, so a component that lacks an expected key throws JSONException during composition
 * instead of being skipped.
 */
package `fun`.willow.twofish.player

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONException
import org.json.JSONObject

/**
 * Public colour values used throughout this layout; only the shape and the protocol strings below
 * are private to the file.
 */
val PlayerBackground = Color(0xFF03080B)
val PlayerPanel = Color(0xFF111918)
val PlayerGold = Color(0xFFD8BD87)
val PlayerText = Color(0xFFF2DFB9)
val PlayerMuted = Color(0xFFB7A887)
val PlayerBorder = Color(0xFF9B6A2D)
private val PlayerShape = RoundedCornerShape(8.dp)
/**
 * Channel names handed to onChannel as plain strings when chat is opened from the header or the
 * footer.
 */
private const val PublicChannel = "public"
private const val PrivateChannel = "private"
/**
 * Status value that marks an activity as open; every open or closed split in this file compares
 * against it.
 */
private const val OpenActivityStatus = "open"
private const val AllowanceComponentKind = "allowance"

/**
 * Fractions of the available height. The header and footer results are then clamped to fixed dp
 * ranges, while the activity strip and the dialog use theirs unclamped.
 */
private const val HeaderHeightRatio = 0.10f
private const val FooterHeightRatio = 0.105f
private const val FormalActivityHeightRatio = 0.38f
private const val DialogHeightRatio = 0.90f

/**
 * Maps the view status to a header label; null or any unrecognised status gives the
 * waiting-to-start label.
 */
fun runtimeStatusLabel(status: String?): String = when (status) {
    "running" -> "游戏进行中"
    "paused" -> "游戏已暂停"
    "preparing" -> "主持准备中"
    "completed" -> "本场已完成"
    "stopped" -> "本场已停止"
    else -> "等待开场"
}

/**
 * Chooses the reading component shown as stage artwork, or null when no reading has an image. It
 * throws if a component lacks kind, or if an activity lacks activity, status or documentId.
 */
@Throws(JSONException::class)
fun runtimeArtwork(components: List<JSONObject>): JSONObject? {
    // Only readings with at least one image qualify; runtimeImageMedia is called again in the
    // fallback chain below, so it runs more than once per reading.
    val readingsWithImages = components.filter {
        it.getString("kind") == "reading" && runtimeImageMedia(it).isNotEmpty()
    }
    // Document ids referenced by open activities. Example: readings A (1 image), B (3 images) and
    // C (1 image), with an open activity on C, give C. With no open activity they give B, and if B
    // had a single image they would give C, the last one.
    val openActivityDocuments = components
        .filter {
            it.getString("kind") == "activity" &&
                it.getJSONObject("activity").getString("status") == OpenActivityStatus
        }
        .map { it.getJSONObject("activity").getString("documentId") }
    // The document of an open activity wins; otherwise the first multi-page
    // reading, and finally the last reading with any image.
    return readingsWithImages.firstOrNull { it.getString("documentId") in openActivityDocuments }
        ?: readingsWithImages.firstOrNull { runtimeImageMedia(it).size > 1 }
        ?: readingsWithImages.lastOrNull()
}

/**
 * All session data comes from parameters. The only local state is which overlay is open, which
 * library document is selected and the hidden setup tap gate. Taps are reported through the
 * callbacks; the layout never changes the view or the components itself.
 */
@Composable
fun RuntimePlayerLayout(
    config: TabletConfig,
    view: JSONObject?,
    components: List<JSONObject>,
    token: String,
    identity: String,
    error: String,
    resourceStatus: String,
    resourcesReady: Boolean,
    images: RuntimeImageCache,
    pending: JSONObject?,
    sending: Boolean,
    unavailable: Boolean,
    channel: String,
    onChannel: (String) -> Unit,
    draft: String,
    onDraft: (String) -> Unit,
    onEnter: () -> Unit,
    onSelectRole: (String, JSONObject) -> Unit,
    onChatSend: () -> Unit,
    onRetry: () -> Unit,
    onSetup: () -> Unit,
    voiceLabel: String,
    voiceStatus: String,
    voiceModifier: Modifier,
    activityContent: @Composable (JSONObject) -> Unit,
) {
    // Keyed on identity, so a change of participant closes any open overlay and clears the library
    // selection. The tap gate two lines down is not keyed and survives identity changes.
    var overlay by remember(identity) { mutableStateOf<PlayerOverlay?>(null) }
    var selectedDocumentId by remember(identity) { mutableStateOf<String?>(null) }
    val hiddenSetupTapGate = remember { HiddenTapGate() }

    // Components are split by kind on every recomposition; a component without a kind key throws
    // here.
    val readings = components.filter { it.getString("kind") == "reading" }
    val activities = components.filter { it.getString("kind") == "activity" }
    // Open activities drive the header clock, the strip below the stage and its count on the
    // header button.
    val openActivities = activities.filter {
        it.getJSONObject("activity").getString("status") == OpenActivityStatus
    }
    // Timers and role selection are left out of the strip and the header count. Open timers can
    // still feed the clock, and every activity still appears in the activities overlay.
    val measuredActivities = openActivities.filterNot {
        it.getJSONObject("activity").getString("kind") == "timer" ||
            it.getJSONObject("activity").getString("kind") == "role_selection"
    }
    val artworkComponent = runtimeArtwork(components)
    // entry is null only when view is null; a non-null view without an entry object throws.
    val entry = view?.getJSONObject("entry")
    val entered = entry?.getBoolean("entered") == true
    // True when the player has not entered yet, or has entered while roles are not ready and any
    // of these holds: seats remain free, a selection exists, or there is no artwork. Example:
    // entered, not rolesReady, count 3 of capacity 4 gives true; count 4 of 4 with no selection
    // and artwork present gives false. A null entry gives false through the == true check.
    val roleSwitching = entry?.let { entry ->
        !entry.getBoolean("entered") ||
            (!entry.getBoolean("rolesReady") &&
                (entry.getInt("count") < entry.getInt("capacity") ||
                    entry.optJSONObject("selection") != null ||
                    artworkComponent == null))
    } == true
    // Only a null view gets the fallback title; a view without scriptName throws.
    val title = view?.getString("scriptName") ?: "等待开本"

    // The header clock follows the first open activity that carries a
    // deadline or a remaining time.
    val timerActivity = openActivities.firstOrNull {
        // isNull is true for a missing key as well as an explicit JSON null, so either field being
        // present and non-null qualifies the activity.
        !it.getJSONObject("activity").isNull("deadline") ||
            !it.getJSONObject("activity").isNull("remainingMs")
    }

    // Chat opens only after entry; the channel switches only while nothing is pending or sending.
    fun showChat(chatChannel: String) {
        // Before entry these taps do nothing, so the public chat header button and the private
        // chat footer are inert.
        if (entered) {
            // While a message is pending or sending, the overlay still opens, but on the channel
            // already in use, so the draft is not moved to another channel mid-send.
            if (pending == null && !sending) {
                onChannel(chatChannel)
            }
            overlay = PlayerOverlay.Chat
        }
    }

    // BoxWithConstraints exposes maxHeight, from which the header, footer and strip sizes are
    // derived.
    BoxWithConstraints(Modifier.fillMaxSize().background(PlayerBackground)) {
        // Example: at 1000dp height the header gets 100dp and the footer 105dp; at 700dp the
        // header's 70dp is raised to 88dp and the footer's 73.5dp to 88dp.
        val headerHeight = (maxHeight * HeaderHeightRatio).coerceIn(88.dp, 116.dp)
        val actionHeight = (maxHeight * FooterHeightRatio).coerceIn(88.dp, 124.dp)
        // Not clamped and used only as a maximum: at 1000dp height the strip grows up to 380dp and
        // scrolls beyond that.
        val formalActivityHeight = maxHeight * FormalActivityHeightRatio

        Column(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                Modifier.fillMaxWidth().height(headerHeight).testTag("player-header"),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title also serves as a hidden entry to setup: onSetup runs only when the
                    // gate accepts the tap.
                    Text(
                        title,
                        Modifier.weight(1f).clickable {
                            // elapsedRealtime is monotonic, so changes to the wall clock do not
                            // affect the tap timing.
                            if (hiddenSetupTapGate.recordTap(SystemClock.elapsedRealtime())) {
                                onSetup()
                            }
                        },
                        color = PlayerGold,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    HeaderButton("资料", "player-library") {
                        // Clearing the selection makes the library open on its list, not on the
                        // last document read.
                        selectedDocumentId = null
                        overlay = PlayerOverlay.Library
                    }
                    // The count covers only open activities shown in the strip, not timers or role
                    // selection.
                    HeaderButton(
                        if (measuredActivities.isEmpty()) "活动" else "活动 ${measuredActivities.size}",
                        "player-activities",
                    ) {
                        overlay = PlayerOverlay.Activities
                    }
                    HeaderButton("公聊", "player-public-history") {
                        showChat(PublicChannel)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A missing or blank seat name falls back to the tablet id with an empty role
                    // marker.
                    Text(
                        view?.optString("seatName")?.takeIf { it.isNotBlank() }
                            ?: "平板号：${config.tabletId} · 角色：—",
                        Modifier.weight(1f),
                        color = PlayerText,
                        fontSize = 17.sp,
                        maxLines = 1,
                    )
                    // Example: 125 remaining seconds give 2 minutes and 5 seconds, shown as
                    // "2:05".
                    val timerText = if (timerActivity != null) {
                        val remaining = runtimeActivityRemainingSeconds(timerActivity.getJSONObject("activity"))
                        "${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}"
                    } else {
                        // Without a running clock, the header shows the session status label
                        // instead.
                        runtimeStatusLabel(view?.optString("status"))
                    }
                    Text(timerText, color = PlayerGold, fontSize = 15.sp)
                }
            }

            // The stage takes all the height left over after the header, the status lines and the
            // footer.
            Column(
                Modifier.fillMaxWidth().weight(1f).testTag("player-stage"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(
                    Modifier.fillMaxWidth().weight(1f).clip(PlayerShape)
                        .border(1.dp, PlayerBorder.copy(alpha = 0.5f), PlayerShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The order matters: loading status first, then role selection, then artwork,
                    // then a placeholder. A blank token skips both the roles and the artwork and
                    // falls through to the placeholder.
                    when {
                        !resourcesReady -> Text(resourceStatus, Modifier.padding(24.dp), color = PlayerGold)
                        // Role controls are disabled while a request is pending or sending, or
                        // while the service is unavailable.
                        roleSwitching && view != null && token.isNotBlank() -> RuntimeRoles(
                            view,
                            config.apiBase,
                            token,
                            images,
                            pending != null || sending || unavailable,
                            onEnter,
                            onSelectRole,
                        )
                        artworkComponent != null && token.isNotBlank() ->
                            key(identity, artworkComponent.getString("documentId")) {
                                RuntimeArtwork(
                                    artworkComponent,
                                    config.apiBase,
                                    token,
                                    images,
                                    Modifier.fillMaxSize(),
                                )
                            }
                        else -> Column(
                            Modifier.padding(30.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(title, color = PlayerGold, fontSize = 38.sp, fontWeight = FontWeight.Bold)
                            Text(
                                if (readings.isEmpty()) "故事即将开始" else "阅读已收到的资料，走进你的故事",
                                color = PlayerMuted,
                            )
                            // The placeholder offers the library directly, without the header
                            // button.
                            OutlinedButton(onClick = { overlay = PlayerOverlay.Library }) { Text("资料") }
                        }
                    }
                }

                // Open activities other than timers and role selection sit below the stage.
                if (measuredActivities.isNotEmpty() && overlay != PlayerOverlay.Activities) {
                    // The strip is hidden while the activities overlay is open, so the same
                    // activities are not composed both here and in the dialog at the same time.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = formalActivityHeight)
                            .clip(PlayerShape)
                            .background(PlayerPanel)
                            .border(1.dp, PlayerBorder, PlayerShape),
                    ) {
                        // The strip scrolls when its content exceeds formalActivityHeight.
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            measuredActivities.forEach { component -> activityContent(component) }
                        }
                    }
                }
            }
            // An error takes precedence over the voice status; only one of them is shown.
            if (error.isNotBlank() || voiceStatus.isNotBlank()) {
                Text(
                    error.ifBlank { voiceStatus },
                    color = PlayerMuted,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (view != null) {
                // Retry exists only once a view has loaded, and is disabled while sending or
                // unavailable.
                TextButton(onClick = onRetry, enabled = !sending && !unavailable) { Text("重试") }
            }

            // The footer height is fixed to actionHeight, so the two actions share it equally
            // through weight.
            Row(
                Modifier.fillMaxWidth().height(actionHeight).testTag("player-footer"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The private entry reaches chat only after entry, through showChat.
                FooterAction(
                    "文字私聊",
                    "仅你与主持可见",
                    Modifier.weight(1f).testTag("player-private-entry")
                        .clickable {
                            showChat(PrivateChannel)
                        },
                )
                // Any behaviour of the voice action comes from the caller's voiceModifier; this
                // layout adds no click to it.
                FooterAction(
                    voiceLabel,
                    "全桌可见 · 回答由 DM 播报",
                    Modifier.weight(1f).then(voiceModifier),
                )
            }
        }
    }

    // Overlay uses 90% of the height and pads itself for the IME.
    if (overlay != null) {
        // Keying on identity and overlay type recreates the dialog content, including its scroll
        // state, when either changes.
        key(identity, overlay) {
            // Dismissing by back or an outside tap clears the overlay, the same as the close
            // button.
            Dialog(
                onDismissRequest = { overlay = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Surface(
                    Modifier.fillMaxWidth()
                        .fillMaxHeight(DialogHeightRatio)
                        .imePadding()
                        .padding(16.dp),
                    shape = PlayerShape,
                    color = PlayerPanel,
                    border = BorderStroke(1.dp, PlayerBorder),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The else branch covers Chat; null never reaches here because of the
                            // outer check.
                            Text(
                                when (overlay) {
                                    PlayerOverlay.Library -> "我的资料"
                                    PlayerOverlay.Activities -> "活动与主持消息"
                                    else -> "与主持对话"
                                },
                                color = PlayerGold,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            TextButton(onClick = { overlay = null }) { Text("关闭") }
                        }
                        when (overlay) {
                            PlayerOverlay.Library -> Column(
                                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The selection is looked up again in the current readings, so a
                                // document that disappears sends the library back to its list.
                                val selected = readings.firstOrNull {
                                    it.getString("documentId") == selectedDocumentId
                                }
                                if (selected != null) {
                                    TextButton(onClick = { selectedDocumentId = null }) { Text("返回") }
                                    // Without a token only the back button is drawn for the
                                    // selected document.
                                    if (token.isNotBlank()) {
                                        RuntimeDocument(
                                            selected,
                                            config.apiBase,
                                            token,
                                            identity,
                                            images,
                                            true,
                                        )
                                    }
                                } else {
                                    if (readings.isEmpty()) {
                                        Text("主持尚未发放资料", color = PlayerMuted)
                                    }
                                    // Tapping an entry stores its documentId; the document then
                                    // opens on the next recomposition through the branch above.
                                    readings.forEach { document ->
                                        OutlinedButton(
                                            onClick = { selectedDocumentId = document.getString("documentId") },
                                            Modifier.fillMaxWidth(),
                                        ) {
                                            // Readings with images show their page count; the
                                            // others are labelled as plain text.
                                            val pictures = runtimeImageMedia(document).size
                                            val status = if (pictures > 0) "原图 $pictures 页" else "说明"
                                            // The first line of the document text serves as its
                                            // title in the list.
                                            Text(
                                                document.getString("text").substringBefore('\n') + " · " + status,
                                                Modifier.weight(1f),
                                                maxLines = 2,
                                            )
                                            Text("阅读 ›")
                                        }
                                    }
                                }
                            }
                            PlayerOverlay.Chat -> Column(
                                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                            ) {
                                // The trailing lambda is passed empty.
                                RuntimeChatPanel(
                                    components, channel, onChannel, draft, onDraft,
                                    pending, sending, unavailable, onChatSend,
                                ) {}
                            }
                            PlayerOverlay.Activities -> Column(
                                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Open activities come first. The sort is stable, so the original
                                // order is kept within each group.
                                activities.sortedWith(OpenActivityFirstComparator()).forEach { component ->
                                    activityContent(component)
                                }
                                // Only these kinds are listed after the activities; they keep
                                // their order in the components list.
                                components.filter { component ->
                                    listOf(
                                        "message", "account", AllowanceComponentKind, "item", "team",
                                        "asset_receipt", "adjudication",
                                    ).contains(component.getString("kind"))
                                }.forEach { component ->
                                    when (component.getString("kind")) {
                                        "message" -> Text(component.getString("text"))
                                        "account" -> {
                                            // Unit and balance are read as strings and shown as
                                            // they are, without number formatting.
                                            val account = component.getJSONObject("account")
                                            Text(account.getString("unitId") + "：" + account.getString("balance"))
                                        }
                                        // An allowance shows its text, limit, used amount and
                                        // unit, with a note that the credit cannot be withdrawn or
                                        // transferred.
                                        AllowanceComponentKind -> {
                                            val allowance = component.getJSONObject("allowance")
                                            Text(
                                                component.getString("text") + " · 专用额度 " +
                                                    allowance.getString("limit") + "，已用 " +
                                                    allowance.getString("used") + "（" +
                                                    allowance.getString("unitId") + "），不可提现或转账",
                                            )
                                        }
                                        "adjudication" -> Text(
                                            runtimeAdjudicationText(
                                                component,
                                                view?.getString("participantId") ?: "",
                                            ),
                                        )
                                        "item" -> Text(runtimeItemText(component))
                                        "team" -> Text(runtimeTeamText(component))
                                        "asset_receipt" -> runtimeAssetReceiptLines(
                                            component.getJSONObject("assetReceipt"),
                                        ).forEach { line -> Text(line) }
                                        else -> Unit
                                    }
                                    // A divider follows every listed item, including the last.
                                    HorizontalDivider(color = PlayerBorder.copy(alpha = 0.3f))
                                }
                            }
                            // Unreachable at runtime because the dialog is composed only for a
                            // non-null overlay, but needed for an exhaustive when.
                            null -> Unit
                        }
                    }
                }
            }
        }
    }
}

/**
 * A compact outlined button with small padding, so three of them fit beside the title in one
 * header row.
 */
@Composable
private fun HeaderButton(label: String, tag: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        Modifier.testTag(tag),
        shape = PlayerShape,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
    ) { Text(label, fontSize = 14.sp, maxLines = 1) }
}

/**
 * The caller's modifier comes first, so its weight, click or voice behaviour sits before the full
 * height, clipping, background, border and padding applied here.
 */
@Composable
private fun FooterAction(
    title: String,
    subtitle: String,
    modifier: Modifier,
) {
    Column(
        modifier.fillMaxHeight()
            .clip(PlayerShape)
            .background(PlayerPanel)
            .border(1.dp, PlayerBorder.copy(alpha = 0.8f), PlayerShape)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Titles wrap to two lines, since the voice label is supplied by the caller and may be
        // long.
        Text(title, color = PlayerGold, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        Text(
            subtitle,
            Modifier.padding(top = 6.dp),
            color = PlayerMuted,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}
