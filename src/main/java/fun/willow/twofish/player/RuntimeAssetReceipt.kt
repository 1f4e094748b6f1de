/*
 * Turns an asset receipt JSON object into display lines. The lines run in this order: a header
 * with the name and localized kind, an optional total value, one line per item, one per cash
 * posting and one per allowance. Money is written as amount plus unit, and the unit "points" is
 * swapped for a localized label.
 */
package `fun`.willow.twofish.player

import org.json.JSONObject

internal const val AssetReceiptComponentKind = "asset_receipt"

private fun receiptMoney(value: JSONObject): String {
    val amount = value.getString("amount")
    val unitId = value.getString("unitId")
    return "$amount ${if (unitId == "points") "积分" else unitId}"
}

internal fun runtimeAssetReceiptLines(receipt: JSONObject): List<String> {
    // Any kind outside the six listed throws IllegalStateException, so no lines are returned for
    // that receipt.
    val kind = when (receipt.getString("kind")) {
        "issue" -> "发放"; "consume" -> "消耗"; "move" -> "交付"; "payment" -> "付款"
        "refund" -> "返还"; "exchange" -> "等额换零"
        else -> error("Unsupported asset receipt kind: ${receipt.getString("kind")}")
    }
    val lines = mutableListOf("${receipt.getString("name")} · $kind")
    if (!receipt.isNull("value")) lines += "本次金额：${receiptMoney(receipt.getJSONObject("value"))}"
    val items = receipt.getJSONArray("items")
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        // For exchange, the first item is shown as given out and every later item as received.
        val direction = when (receipt.getString("kind")) {
            "exchange" -> if (index == 0) "换出" else "换入"
            "consume" -> "消耗"
            else -> "${item.getString("fromName")} → ${item.getString("toName")}"
        }
        val value = if (item.isNull("value")) "" else " · 抵价 ${receiptMoney(item.getJSONObject("value"))}"
        lines += "$direction：${item.getString("name")} × ${item.getString("quantity")}$value"
    }
    val transfers = receipt.getJSONArray("postings")
    for (index in 0 until transfers.length()) {
        val transfer = transfers.getJSONObject(index)
        lines += "${transfer.getString("fromName")} → ${transfer.getString("toName")}：现金 ${receiptMoney(transfer)}"
    }
    val credits = receipt.getJSONArray("allowances")
    for (index in 0 until credits.length()) {
        val credit = credits.getJSONObject(index)
        val action = if (receipt.getString("kind") == "refund") "释放" else "使用"
        lines += "专用额度$action：${receiptMoney(credit)}"
    }
    return lines
}
