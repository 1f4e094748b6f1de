/*
 * Renders the role-selection stage from a server view JSON: a status title, a grid of role cards
 * sized to fit the space, an enter-game button until the player has entered, and a detail dialog
 * for a tapped role. The only state held here is which role the dialog shows. Entering goes out
 * through onEnter, and choosing goes out through onSelect with the seat id and the entry's
 * selection object. A card tap selects only when the seat is free, the player has entered, the
 * game is running, a selection is open and input is not blocked; any other tap opens the dialog.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

private val returnRoleCardLabel: @Composable RowScope.() -> Unit = { Text("返回角色卡") }

const val EnterGameInput = "enter_game"
private const val RoleCardRatio = 0.56f
const val RoleSelectionKind = "role_selection"
const val SelectRoleInput = "select_role"

@Composable
fun RuntimeRoles(view: JSONObject, api: String, token: String, images: RuntimeImageCache, blocked: Boolean, onEnter: () -> Unit, onSelect: (String, JSONObject) -> Unit) {
    val entry = view.getJSONObject("entry")
    val entries = view.getJSONArray("roles")
    val roles = (0 until entries.length()).map(entries::getJSONObject)
    val participantId = view.getString("participantId")
    val joined = entry.getBoolean("entered")
    val running = view.getString("status") == "running"
    val selection = entry.optJSONObject("selection")
    // Keyed on gameSessionId, so an open dialog is cleared when a different session's view arrives
    // but stays open across refreshes of the same session.
    var detail by remember(view.getLong("gameSessionId")) { mutableStateOf<JSONObject?>(null) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Branch order decides the title: a non-running status wins, then not entered, then an
        // open selection, then waiting for capacity. For example, entered with count 3 of capacity
        // 4 and no selection shows the waiting title.
        val title = when {
            !running -> if (view.getString("status") == "preparing") "等待主持开始游戏" else runtimeStatusLabel(view.getString("status"))
            !joined -> "进入游戏 · ${entry.getInt("count")} / ${entry.getInt("capacity")}"
            selection != null -> "请选择角色 · ${entry.getInt("selected")} / ${entry.getInt("capacity")}"
            entry.getInt("count") < entry.getInt("capacity") -> "等待其他玩家入场 · ${entry.getInt("count")} / ${entry.getInt("capacity")}"
            else -> "已入场，请跟随主持"
        }
        Text(title, color = PlayerGold, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // One role gives 1 column, 2 or 4 roles give 2, and any other count, including 0,
            // gives 3, so the divisions below never see zero columns.
            val columns = when (roles.size) { 1 -> 1; 2 -> 2; 4 -> 2; else -> 3 }.coerceAtLeast(1)
            // Ceiling division: 5 roles in 3 columns give (5 + 2) / 3 = 2 rows. 0 roles give 0
            // rows, which the coerceAtLeast in the height term keeps from dividing by zero.
            val rows = (roles.size + columns - 1) / columns
            // Card width is limited by the available width or by the height a card may take at its aspect ratio
            val spacing = 16.dp; val width = minOf((maxWidth-spacing*(columns-1))/columns, (maxHeight-spacing*(rows-1))/rows.coerceAtLeast(1)*RoleCardRatio)
            // The height bound converts row height to width through the ratio. For example, 1000dp
            // of height with 2 rows gives (1000 − 16) / 2 = 492dp per row, so a card is at most
            // 492 × 0.56 ≈ 275.5dp wide.
            Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.CenterHorizontally) {
                // chunked fills rows left to right, so only the last row can be shorter, and the
                // outer Column centres it.
                roles.chunked(columns).forEach { rowRoles -> Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically) {
            rowRoles.forEach { role ->
                val holder = role.getString("participantId"); val mine = holder == participantId; val available = holder.isBlank(); val shape = RoundedCornerShape(4.dp)
                Box(Modifier.width(width).aspectRatio(RoleCardRatio).clip(shape).border(if (mine) 3.dp else 1.dp, if (mine) PlayerGold else PlayerBorder.copy(alpha=.6f), shape).background(PlayerPanel).alpha(if (available || mine) 1f else .6f).testTag("role-${role.getString("seatId")}").semantics { contentDescription = "${role.getString("name")}角色图" }.clickable { if (available && joined && running && selection != null && !blocked) onSelect(role.getString("seatId"), selection) else detail = role }, contentAlignment = Alignment.Center) {
                    // The artwork gets a copy of the role with documentId set to
                    // profileDocumentId, so the role object in roles is left as it was. When
                    // runtimeImageMedia yields nothing, the role name is drawn in its place.
                    if (runtimeImageMedia(role).isNotEmpty()) RuntimeArtwork(JSONObject(role.toString()).put("documentId", role.getString("profileDocumentId")), api, token, images, Modifier.fillMaxSize())
                    else Text(role.getString("name"), color = PlayerText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // The round badge is drawn on every card, but it is filled gold with a check
                    // mark only on the player's own seat.
                    Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp).clip(CircleShape).background(if (mine) PlayerGold else PlayerPanel.copy(alpha=.7f)).border(2.dp, PlayerGold, CircleShape), contentAlignment = Alignment.Center) { if (mine) Text("✓", color = PlayerBackground, fontWeight = FontWeight.Bold) }
                    // Only taken seats get a bottom caption: the player's own seat names itself,
                    // and any other shows the holder's tabletId.
                    if (!available) Text(if (mine) "我的角色" else "平板 ${role.getLong("tabletId")} 已选", Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(PlayerBackground.copy(.85f)).padding(6.dp), color = PlayerGold)
                }
                    }
                } }
            }
        }
        // Shown until the player has entered. It is disabled when the game is not running, input
        // is blocked, or count has reached capacity, and at capacity its text switches to the
        // full-room message.
        if (!joined) Button(onEnter, enabled = running && !blocked && entry.getInt("count") < entry.getInt("capacity"), colors = ButtonDefaults.buttonColors(containerColor = PlayerGold, contentColor = PlayerBackground), modifier = Modifier.testTag("player-enter-game")) { Text(if (entry.getInt("count") >= entry.getInt("capacity")) "本场人数已满" else "进入游戏", fontSize = 22.sp) }
    }
    // usePlatformDefaultWidth = false lets the Surface take 85% of the width and 90% of the
    // height. Both dismissing and the close button clear detail, which removes the dialog.
    detail?.let { role -> Dialog(onDismissRequest = { detail = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) { Surface(Modifier.fillMaxWidth(.85f).fillMaxHeight(.9f), color = PlayerPanel) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(role.getString("name"), color = PlayerGold, fontSize = 24.sp); TextButton({ detail = null }) { Text("关闭") } }
            if (runtimeImageMedia(role).isNotEmpty()) RuntimeArtwork(JSONObject(role.toString()).put("documentId", role.getString("profileDocumentId")), api, token, images, Modifier.fillMaxWidth().aspectRatio(RoleCardRatio))
            // The brief is shown only when it is not blank, so a role without one shows just its
            // name and artwork.
            if (role.getString("brief").isNotBlank()) Text(role.getString("brief"), color = PlayerText)
        }
    } } }
}
