/*
 * Builds one display line for an adjudication component from its label, its subject names and a
 * localized word for the outcome.
 */
package `fun`.willow.twofish.player

import org.json.JSONObject

fun runtimeAdjudicationText(component: JSONObject, participantId: String): String {
    val adjudication = component.getJSONObject("adjudication")
    val label = component.optString("text").ifBlank { "裁决结果" }
    val subjects = adjudication.optJSONArray("subjectParticipants")
    val subjectLabels = buildList {
        // A missing subjectParticipants array counts as zero subjects, so the !! below runs only
        // when the array exists.
        repeat(subjects?.length() ?: 0) { index ->
            val subject = subjects!!.getJSONObject(index)
            add(
                if (subject.getString("participantId") == participantId) {
                    "你"
                } else {
                    // The viewer's own participant shows as "you". Others fall back from nickname,
                    // to seat name, to a generic label.
                    subject.getString("nickname").ifBlank { subject.getString("seatName") }.ifBlank { "其他玩家" }
                },
            )
        }
    }
    val result = when (adjudication.getString("outcome")) {
        "won" -> "获胜"
        "lost" -> "未获胜"
        "achieved" -> "已达成"
        "failed" -> "未达成"
        "used" -> "已使用"
        "pending" -> "待确认"
        else -> "未知结果"
    }
    // A label L with subjects "you" and Ann and outcome won gives "L · 你、Ann：获胜". Any unlisted
    // outcome shows as unknown.
    return "$label · ${subjectLabels.joinToString("、").ifBlank { "对象未指明" }}：$result"
}
