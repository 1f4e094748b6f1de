/*
 * Checks, without any UI, the helpers behind player input. It covers which pending body matches an
 * input, and how RuntimeOutbox keeps and confirms one body per scope. It also covers how trade,
 * asset-receipt, adjudication and team JSON turn into display lines. Each test builds JSONObject
 * fixtures inline and compares exact strings, so any change to wording, separators or unit labels
 * in those helpers shows up here. Robolectric runs the class because RuntimeOutbox is built on the
 * application context.
 */
package `fun`.willow.twofish.player

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerInputRulesTest {
    private fun json(text: String) = JSONObject(text)

    @Test
    fun pendingMatchesOnlyTheSameInput() {
        // A null pending body matches any input type. A stored body must match the type, and when
        // it carries an activityId, the call must pass that same id; leaving the id out also
        // fails.
        assertTrue(pendingMatches(null, "public_chat"))
        assertTrue(pendingMatches(json("""{"type":"public_chat"}"""), "public_chat"))
        assertFalse(pendingMatches(json("""{"type":"public_chat"}"""), "private_chat"))
        assertTrue(pendingMatches(json("""{"type":"submission","activityId":"a"}"""), "submission", "a"))
        assertFalse(pendingMatches(json("""{"type":"submission","activityId":"a"}"""), "submission", "b"))
        assertFalse(pendingMatches(json("""{"type":"submission","activityId":"a"}"""), "submission"))
    }

    @Test
    fun outboxKeepsOneBodyPerScopeUntilConfirmed() {
        val outbox = RuntimeOutbox(RuntimeEnvironment.getApplication())
        // A second save under s1 replaces the first, so k2 wins over k1, while s2 is kept apart;
        // save and confirm both report true here.
        assertTrue(outbox.save("s1", json("""{"idempotencyKey":"k1"}""")))
        assertTrue(outbox.save("s1", json("""{"idempotencyKey":"k2"}""")))
        assertTrue(outbox.save("s2", json("""{"idempotencyKey":"k3"}""")))
        assertEquals("k2", outbox.load("s1")!!.getString("idempotencyKey"))
        assertTrue(outbox.confirm("s1"))
        assertNull(outbox.load("s1"))
        // A new RuntimeOutbox over the same application still loads s2, so bodies outlive one
        // instance, and confirming s1 removed only s1.
        assertEquals("k3", RuntimeOutbox(RuntimeEnvironment.getApplication()).load("s2")!!.getString("idempotencyKey"))
    }

    /**
     * One pending trade between p1 and p2. p1 has a blank nickname, so its seat name 船医 is shown;
     * p2 shows its nickname 阿青. It holds a payment total, a cash payment and two item transfers,
     * one with a null value and one with a face value. Only p1 has accepted.
     */
    private val trade = json(
        """{"status":"pending","participants":[{"participantId":"p1","nickname":"","seatName":"船医"},{"participantId":"p2","nickname":"阿青","seatName":"船长"}],
        "paymentTotals":[{"fromParticipantId":"p1","toParticipantId":"p2","amount":"30","unitId":"points"}],
        "cashPayments":[{"fromParticipantId":"p2","toParticipantId":"p1","amount":"5","unitId":"gold"}],
        "itemTransfers":[{"participantId":"p2","recipientParticipantId":"p1","name":"日志","quantity":"1","value":null},
          {"participantId":"p1","recipientParticipantId":"p2","name":"钥匙","quantity":"2","value":{"amount":"9","unitId":"points"}}],
        "consents":[{"participantId":"p1","accepted":true},{"participantId":"p2","accepted":false}]}""",
    )

    @Test
    fun tradeLinesConsentsAndResults() {
        // Lines come in the order payment totals, cash, item transfers. In the payment total the
        // unit points shows as 积分, while the cash unit gold and the face-value unit points keep
        // their raw ids.
        assertEquals(
            listOf("付款总额：船医 → 阿青：30 积分", "阿青 → 船医：现金 5 gold", "阿青 → 船医：日志 × 1", "船医 → 阿青：钥匙 × 2 · 票面金额 9 points"),
            runtimeTradeLines(trade),
        )
        // Acceptance is read from consents: p1 is true, p2 is explicitly false, and p3 is absent,
        // which also gives false.
        assertTrue(runtimeTradeAccepted(trade, "p1"))
        assertFalse(runtimeTradeAccepted(trade, "p2"))
        assertFalse(runtimeTradeAccepted(trade, "p3"))
        // Result labels are tested on copies made via toString, so the shared fixture stays
        // pending. A cancelled trade names the rejecting participant by display name only when
        // rejectingParticipantId is set.
        assertEquals("已成交", runtimeTradeResultLabel(JSONObject(trade.toString()).put("status", "settled")))
        assertEquals("已取消：阿青已拒绝或撤回", runtimeTradeResultLabel(JSONObject(trade.toString()).put("status", "cancelled").put("rejectingParticipantId", "p2")))
        assertEquals("已取消", runtimeTradeResultLabel(JSONObject(trade.toString()).put("status", "cancelled")))
    }

    @Test
    fun assetReceiptLinesFollowTheirKind() {
        // Every receipt has the same two items, 100 points from 甲 to 乙 and ten notes back with no
        // value, plus one 5-point allowance; only kind differs between calls.
        fun receipt(kind: String) = json(
            """{"kind":"$kind","name":"换零","value":null,"items":[{"fromName":"甲","toName":"乙","name":"大钞","quantity":"1","value":{"amount":"100","unitId":"points"}},
            {"fromName":"乙","toName":"甲","name":"小钞","quantity":"10","value":null}],"postings":[],"allowances":[{"amount":"5","unitId":"points"}]}""",
        )
        // For exchange, the header joins the name with the kind label, the first item reads 换出,
        // the second reads 换入, and the allowance line comes last, with points shown as 积分 after
        // 抵价.
        assertEquals(listOf("换零 · 等额换零", "换出：大钞 × 1 · 抵价 100 积分", "换入：小钞 × 10", "专用额度使用：5 积分"), runtimeAssetReceiptLines(receipt("exchange")))
        assertEquals("消耗：大钞 × 1 · 抵价 100 积分", runtimeAssetReceiptLines(receipt("consume"))[1])
        assertEquals("专用额度释放：5 积分", runtimeAssetReceiptLines(receipt("refund")).last())
        // Only move prints the from and to names; consume and refund change the item and allowance
        // wording.
        assertEquals("甲 → 乙：大钞 × 1 · 抵价 100 积分", runtimeAssetReceiptLines(receipt("move"))[1])
        // An unknown kind throws IllegalStateException instead of yielding lines.
        assertThrows(IllegalStateException::class.java) { runtimeAssetReceiptLines(receipt("gift")) }
    }

    @Test
    fun adjudicationAndTeamTexts() {
        fun subject(id: String, nickname: String, seat: String) = JSONObject().put("participantId", id).put("nickname", nickname).put("seatName", seat)
        fun adjudication(outcome: String, vararg subjects: JSONObject) = JSONObject().put("text", "")
            .put("adjudication", JSONObject().put("outcome", outcome).put("subjectParticipants", JSONArray(subjects.toList())))
        // The viewer's own id becomes 你, and a blank nickname falls back to the seat name. A
        // subject with neither becomes 其他玩家, and the outcome lost reads 未获胜.
        assertEquals("裁决结果 · 你、船长、其他玩家：未获胜", runtimeAdjudicationText(adjudication("lost", subject("me", "", ""), subject("p2", "", "船长"), subject("p3", "", "")), "me"))
        // No subjects and an outcome with no label, draw, give the two fallback texts.
        assertEquals("裁决结果 · 对象未指明：未知结果", runtimeAdjudicationText(adjudication("draw"), "me"))
        val team = json(
            """{"team":{"name":"调查组","status":"dissolved","representativeParticipantId":"p2",
            "members":[{"participantId":"p1","nickname":"","seatName":"船医"},{"participantId":"p2","nickname":"阿青","seatName":"船长"}]}}""",
        )
        // The first line holds the name and status label. Members follow, joined by 、, with blank
        // nicknames replaced by seat names and the representative marked.
        assertEquals("调查组 · 已解散\n成员：船医、阿青（代表）", runtimeTeamText(team))
    }
}
