/*
 * Turns a team JSON component into two lines of display text: the team name with its status label,
 * then the member names in array order, with the representative marked.
 */
package `fun`.willow.twofish.player

import org.json.JSONObject

const val TeamComponentKind = "team"
const val TeamStatusDissolved = "dissolved"

internal fun runtimeTeamText(component: JSONObject): String {
    val team = component.getJSONObject("team")
    val members = team.getJSONArray("members")
    val representativeParticipantId = team.getString("representativeParticipantId")
    val memberNames = buildList {
        for (index in 0 until members.length()) {
            val member = members.getJSONObject(index)
            // A blank nickname falls back to the seat name. Both keys must exist, or getString
            // throws.
            val name = member.getString("nickname").ifBlank { member.getString("seatName") }
            add(
                if (member.getString("participantId") == representativeParticipantId) {
                    "$name（代表）"
                } else {
                    name
                },
            )
        }
    }
    // Any status other than the dissolved value is shown as registered.
    val status = if (team.getString("status") == TeamStatusDissolved) "已解散" else "已登记"
    return "${team.getString("name")} · $status\n成员：${memberNames.joinToString("、")}"
}
