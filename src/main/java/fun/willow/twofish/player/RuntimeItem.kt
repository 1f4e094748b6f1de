/*
 * Formats an item component as its name followed by its held quantity.
 */
package `fun`.willow.twofish.player

import org.json.JSONObject

internal const val ItemComponentKind = "item"

internal fun runtimeItemText(component: JSONObject): String {
    val item = component.getJSONObject("item")
    return "${item.getString("name")} · 持有数量 ${item.getString("quantity")}"
}
