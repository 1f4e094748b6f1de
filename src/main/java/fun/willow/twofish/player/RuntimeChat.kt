/*
 * Renders a card where a player talks with the AI host on a public or private channel, plus the
 * constants and predicates that card uses to recognise chat inputs and pending submissions. The
 * panel holds no state of its own: channel, draft, pending body and sending flag come from the
 * caller, and every change goes back out through onChannel, onDraft and onSend. Messages are taken
 * from the shared component list on each recomposition, filtered to the selected channel.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Only this message state has a named constant; the other states are matched as inline strings in
 * the panel.
 */
const val RecordedChatState = "recorded"

const val PublicChatInput = "public_chat"

const val PrivateChatInput = "private_chat"

const val ActivityInput = "submission"

internal fun isChatInput(type: String): Boolean = type == PublicChatInput || type == PrivateChatInput

/**
 * Since && binds tighter than ||, a null body matches at once; otherwise both "type" and the
 * optional "activityId" (empty when absent) must match. Example: {"type":"public_chat"} matches
 * ("public_chat") but not ("private_chat"), and a body carrying any activityId fails the default
 * "". getString throws if "type" is missing.
 */
internal fun pendingMatches(body: JSONObject?, type: String, activityId: String = ""): Boolean =
    body == null || body.getString("type") == type && body.optString("activityId") == activityId

@Composable
internal fun RuntimeChatPanel(
    components: List<JSONObject>,
    channel: String,
    onChannel: (String) -> Unit,
    draft: String,
    onDraft: (String) -> Unit,
    pending: JSONObject?,
    sending: Boolean,
    unavailable: Boolean,
    onSend: () -> Unit,
    voiceControls: @Composable () -> Unit,
) {
    // Any channel value other than "public" counts as private, and this type is what a pending
    // body must match before Send is enabled.
    val selectedType = if (channel == "public") PublicChatInput else PrivateChatInput
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("与 AI 主持交流", style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Channel chips lock while a submission is pending or sending, so the pending
                // content cannot be moved to the other channel.
                FilterChip(
                    selected = channel == "public",
                    onClick = { onChannel("public") },
                    label = { Text("公聊") },
                    enabled = pending == null && !sending,
                    modifier = Modifier.testTag("chat-public"),
                )
                FilterChip(
                    selected = channel == "private",
                    onClick = { onChannel("private") },
                    label = { Text("私聊") },
                    enabled = pending == null && !sending,
                    modifier = Modifier.testTag("chat-private"),
                )
            }
            Text(if (channel == "public") "公聊全桌可见；主持需要回应时由 DM 端播报。" else "问题和回答仅你与主持可见。")
            if (channel == "public") voiceControls()
            // The "kind" filter must run first, because getJSONObject throws on components that
            // have no "chat" object.
            val channelMessages = components
                .filter { it.getString("kind") == "chat" }
                .map { it.getJSONObject("chat") }
                .filter { it.getString("channel") == channel }
            if (channelMessages.isEmpty()) Text("还没有交流记录。")
            Column(
                Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                channelMessages.forEach { item ->
                    Column(
                        Modifier.fillMaxWidth().testTag("chat-${item.getString("eventId")}"),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("${item.getString("nickname")}：${item.getString("text")}")
                        Text(
                            when (item.getString("state")) {
                                RecordedChatState -> "发言已记录"
                                "processing" -> "主持正在处理"
                                "answered" -> "主持：${item.getString("reply")}"
                                "failed" -> "回答未完成，等待主持恢复"
                                else -> "内容已保存，等待主持处理"
                            },
                        )
                    }
                }
            }
            // The draft is read-only while something is pending, so a retry resends the same text.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraft,
                enabled = pending == null && !sending && !unavailable,
                label = { Text(if (channel == "public") "公聊发言或提问" else "私聊提问") },
                modifier = Modifier.fillMaxWidth().testTag("chat-draft"),
            )
            // With a pending body, Send works only if it has the selected channel's type and no
            // activityId; blank drafts never send.
            Button(
                onClick = onSend,
                enabled = !unavailable && !sending && draft.isNotBlank() && pendingMatches(pending, selectedType),
                modifier = Modifier.testTag("chat-send"),
            ) {
                // A non-null pending body turns the button into "retry original content".
                Text(if (pending == null) if (channel == "public") "发送公聊" else "发送提问" else "重试原内容")
            }
        }
    }
}
