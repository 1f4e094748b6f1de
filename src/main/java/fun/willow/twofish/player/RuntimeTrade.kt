/*
 * Turns a trade JSON into readable lines and one participant's consent state, and renders them
 * with accept and reject buttons while the trade is pending. The line builder resolves every
 * participant id through the trade's own participants array, so names come only from the same
 * object. Once the trade is no longer pending, the content shows a result label in place of the
 * buttons. Taps leave only through onSubmit as the accept or reject action string, and nothing is
 * stored here, so the view changes only when a new trade object arrives.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private val agreeLabel: @Composable RowScope.() -> Unit = { Text("同意") }
private val rejectLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }

/**
 * Kind tag, status values compared against trade.status, and the two action strings handed to
 * onSubmit.
 */
const val RuntimeTradeConsentKind = "trade_consent"
const val RuntimeTradePending = "pending"
const val RuntimeTradeSettled = "settled"
const val RuntimeTradeCancelled = "cancelled"
const val RuntimeTradeAccept = "accept"
const val RuntimeTradeReject = "reject"

/**
 * first throws when no participant carries the id, so every id the trade references must be listed
 * in participants. A blank nickname falls back to the seat name.
 */
private fun tradeParticipantName(trade: JSONObject, participantId: String): String {
    val participants = trade.getJSONArray("participants")
    val participant = (0 until participants.length())
        .map { participants.getJSONObject(it) }
        .first { it.getString("participantId") == participantId }
    return participant.getString("nickname").ifBlank { participant.getString("seatName") }
}

internal fun runtimeTradeLines(trade: JSONObject): List<String> {
    val lines = mutableListOf<String>()
    trade.getJSONArray("paymentTotals").let { totals ->
        for (index in 0 until totals.length()) {
            val item = totals.getJSONObject(index)
            // Only the unit id "points" is replaced by the points label; any other unit id prints
            // as sent.
            val unit = item.getString("unitId").let { if (it == "points") "积分" else it }
            val source = tradeParticipantName(trade, item.getString("fromParticipantId"))
            val target = tradeParticipantName(trade, item.getString("toParticipantId"))
            // Lines come out in a fixed order: totals, then cash payments, then item transfers.
            // Amounts are read as strings, so they print exactly as the server formatted them.
            lines += "付款总额：$source → $target：${item.getString("amount")} $unit"
        }
    }
    trade.getJSONArray("cashPayments").let { payments ->
        for (index in 0 until payments.length()) {
            val item = payments.getJSONObject(index)
            val unit = item.getString("unitId").let { if (it == "points") "积分" else it }
            val source = tradeParticipantName(trade, item.getString("fromParticipantId"))
            val target = tradeParticipantName(trade, item.getString("toParticipantId"))
            lines += "$source → $target：现金 ${item.getString("amount")} $unit"
        }
    }
    trade.getJSONArray("itemTransfers").let { transfers ->
        for (index in 0 until transfers.length()) {
            val item = transfers.getJSONObject(index)
            // isNull is true for both a missing key and an explicit JSON null, and either case
            // leaves the face-value suffix empty. The value's unitId is printed without the points
            // mapping.
            val valueText = if (item.isNull("value")) {
                ""
            } else {
                val value = item.getJSONObject("value")
                " · 票面金额 ${value.getString("amount")} ${value.getString("unitId")}"
            }
            val source = tradeParticipantName(trade, item.getString("participantId"))
            val target = tradeParticipantName(trade, item.getString("recipientParticipantId"))
            lines += "$source → $target：${item.getString("name")} × ${item.getString("quantity")}$valueText"
        }
    }
    return lines
}

/**
 * True only when some consent from this participant has accepted set to true. An empty consents
 * array yields false.
 */
internal fun runtimeTradeAccepted(trade: JSONObject, participantId: String): Boolean {
    val consents = trade.getJSONArray("consents")
    return (0 until consents.length()).any { index ->
        val item = consents.getJSONObject(index)
        item.getString("participantId") == participantId && item.getBoolean("accepted")
    }
}

/**
 * A settled trade wins. Otherwise rejectingParticipantId, when present, names who rejected or
 * withdrew. Every non-settled status, pending included, falls into the cancelled branches, so this
 * is called only after pending is ruled out.
 */
internal fun runtimeTradeResultLabel(trade: JSONObject): String =
    if (trade.getString("status") == RuntimeTradeSettled) {
        "已成交"
    } else if (trade.has("rejectingParticipantId")) {
        "已取消：${tradeParticipantName(trade, trade.getString("rejectingParticipantId"))}已拒绝或撤回"
    } else {
        "已取消"
    }

@Composable
internal fun RuntimeTradeContent(
    trade: JSONObject,
    participantId: String,
    unavailable: Boolean,
    onSubmit: (String) -> Unit,
) {
    runtimeTradeLines(trade).forEach { line -> Text(line) }
    if (trade.getString("status") == RuntimeTradePending) {
        // After accepting, only the accept button is disabled, so the participant can still reject
        // before settlement. unavailable disables both buttons.
        val accepted = runtimeTradeAccepted(trade, participantId)
        Text(
            if (accepted) "你已同意，等待成交；成交前仍可拒绝" else "请核对条款，双方同意后由主持确认成交",
            color = PlayerMuted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { onSubmit(RuntimeTradeAccept) },
                modifier = Modifier.testTag("trade-accept-${trade.getString("activityId")}"),
                enabled = !unavailable && !accepted,
            ) { Text("同意条款") }
            OutlinedButton(
                onClick = { onSubmit(RuntimeTradeReject) },
                modifier = Modifier.testTag("trade-reject-${trade.getString("activityId")}"),
                enabled = !unavailable,
            ) { Text("拒绝条款") }
        }
    } else {
        // Reached for any status other than pending, and shown in gold in place of the consent
        // prompt and buttons.
        Text(runtimeTradeResultLabel(trade), color = PlayerGold)
    }
}
