package `fun`.willow.twofish.player

import org.json.JSONObject

// Sorts entries whose activity is open ahead of the rest.
internal class OpenActivityFirstComparator : Comparator<JSONObject> {
    /**
     * b comes first because false orders before true, so open entries sort earlier; equal statuses
     * tie.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        b.getJSONObject("activity").getString("status") == "open",
        a.getJSONObject("activity").getString("status") == "open",
    )
}
