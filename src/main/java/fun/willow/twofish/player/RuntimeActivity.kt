/*
 * Renders one runtime activity as a card from a JSON component, along with a helper that turns the
 * activity's remaining time into whole seconds. The card reads the activity's kind and status.
 * Trade consent goes to RuntimeTradeContent, closed activities show an ended label, and open ones
 * show a countdown. Every open kind except timers also gets an input and a submit button. The
 * caller owns the input text, receiving edits through onInput and submissions through onSubmit;
 * multi_choice stores its selection in that text as a JSON array string.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.time.OffsetDateTime

import org.json.JSONArray
import org.json.JSONObject

internal const val RuntimeTimerKind = "timer"

/**
 * A non-null remainingMs is used directly; otherwise deadline must parse as an offset date-time,
 * or the call throws. Past deadlines clamp to zero.
 */
internal fun runtimeActivityRemainingSeconds(activity: JSONObject, nowMs: Long = System.currentTimeMillis()): Long {
    val remainingMs = when {
        !activity.isNull("remainingMs") -> activity.getLong("remainingMs")
        else -> OffsetDateTime.parse(activity.getString("deadline")).toInstant().toEpochMilli() - nowMs
    }.coerceAtLeast(0)
    // Rounds up to whole seconds, so 1001 ms gives 2 and 0 ms gives 0.
    return (remainingMs + 999L) / 1000L
}

@Composable
internal fun RuntimeActivityCard(
    component: JSONObject,
    input: String,
    onInput: (String) -> Unit,
    pending: JSONObject?,
    sending: Boolean,
    unavailable: Boolean,
    participantId: String,
    onSubmit: (String) -> Unit,
) {
    val activity = component.getJSONObject("activity")
    val activityId = activity.getString("activityId")
    val kind = activity.getString("kind")
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val text = component.getString("text")
        // The first line of text is the title, and anything after the first newline is shown as
        // details at the bottom of the card.
        Text(text.substringBefore('\n'), style = MaterialTheme.typography.titleMedium)
        if (kind == "trade_consent") {
            // Trade actions are disabled while any submission is pending, sending is in progress,
            // or the card is unavailable.
            RuntimeTradeContent(component.getJSONObject("trade"), participantId, pending != null || sending || unavailable, onSubmit)
        } else if (activity.getString("status") != "open") {
            Text("已结束", color = PlayerMuted)
        } else {
            // Computed during composition with the current clock, so the countdown only changes
            // when this card recomposes.
            if (!activity.isNull("deadline") || !activity.isNull("remainingMs")) {
                val totalSeconds = runtimeActivityRemainingSeconds(activity)
                // For example, 125 seconds reads as 2 分 5 秒.
                Text("剩余 ${totalSeconds / 60L} 分 ${totalSeconds % 60L} 秒", color = PlayerGold)
            }
            // Timers only show the countdown; other kinds take a submission.
            if (kind != RuntimeTimerKind) {
                if (activity.getBoolean("sealed")) Text("密封提交 · 仅主持可见", color = PlayerMuted)
                // Inputs lock while anything is pending, so the text being retried cannot change.
                val actionsEnabled = pending == null && !sending && !unavailable
                if (kind == "choice" || kind == "multi_choice") {
                    val options = component.getJSONArray("options")
                    repeat(options.length()) { index ->
                        val option = options.getJSONObject(index)
                        if (kind == "multi_choice") {
                            // Re-parsed for every option. Blank input means nothing is selected;
                            // any other input must be a JSON array of strings.
                            val selected = if (input.isBlank()) emptyList() else JSONArray(input).let { array -> List(array.length()) { array.getString(it) } }
                            val value = option.getString("value")
                            Row(verticalAlignment = Alignment.Top) {
                                Checkbox(selected.contains(value), {
                                    val next = if (it) selected + value else selected - value
                                    onInput(JSONArray(next).toString())
                                }, Modifier, actionsEnabled)
                                Text(option.getString("label"))
                            }
                        } else {
                            // Picking an option only sets the input; sending still goes through
                            // the submit button.
                            TextButton({ onInput(option.getString("value")) }, enabled = actionsEnabled) { Text(option.getString("label")) }
                        }
                    }
                } else {
                    OutlinedTextField(input, onInput, Modifier.fillMaxWidth(), enabled = actionsEnabled,
                        label = { Text(if (kind == "sealed_amount") "密封金额" else "提交内容") })
                }
                // Unlike the inputs, this button can stay enabled while something is pending, as
                // long as pendingMatches accepts it for this activity's submission; that case is
                // labelled as a retry.
                Button({ onSubmit(input) }, Modifier.testTag("submit-$activityId"), enabled = !sending && !unavailable && input.isNotBlank() && pendingMatches(pending, "submission", activityId)) {
                    Text(if (pending == null) "提交" else "重试原提交")
                }
            }
        }
        // With no newline the default is empty, so single-line text shows no details.
        val details = text.substringAfter('\n', "")
        if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.bodyMedium)
    }
}
