/*
 * Drives the whole app through Compose under Robolectric to check how chat and activity inputs go
 * out, fail, retry, survive a restart and get rejected. Each test reaches a chosen role through
 * enterGame, then types and taps controls by test tag while idleUntil runs the main looper. The
 * outbox preferences file is read directly to see whether an input is still held. The backend's
 * failNextEvent flag, submissions and reviseActivity force failures and version conflicts and
 * record what arrived.
 */
package `fun`.willow.twofish.player

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import `fun`.willow.twofish.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerInputTest {
    private val backend = BackendStandIn().start()

    /**
     * True when the outbox preferences hold no entries at all; tests poll this alongside UI text.
     */
    private fun outboxEmpty() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("twofish_runtime_outbox", Context.MODE_PRIVATE).all.isEmpty()

    @After fun stop() = backend.stop()

    @Test
    fun chat() = runComposeUiTest {
        // The controller is kept so this activity can be torn down later and a new one started on
        // the same application.
        val first = enterGame(backend)
        onNodeWithText("文字私聊").tap()
        waitForText("与主持对话")
        onNodeWithTag("chat-draft").performTextReplacement("船上有几个人？")
        tapWhenEnabled("chat-send")
        // The host's reply and the tablet's own message both appear once the private message is
        // accepted.
        waitForText("主持：已收到你的问题：船上有几个人？")
        onNodeWithText("一号桌·甲：船上有几个人？").assertExists()
        onNodeWithTag("chat-public").tap()
        onNodeWithTag("chat-draft").performTextReplacement("我在码头")
        // The next event sent to the backend fails, so the public message stays in the outbox and
        // the send button becomes 重试原内容.
        backend.failNextEvent = true
        tapWhenEnabled("chat-send")
        idleUntil { !outboxEmpty() && onAllNodes(hasTestTag("chat-send") and hasText("重试原内容") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // While the retry is pending, the channel switch and the draft are disabled, so the retry
        // sends the stored text unchanged.
        onNodeWithTag("chat-private").assertIsNotEnabled()
        onNodeWithTag("chat-draft").assertIsNotEnabled()
        tapWhenEnabled("chat-send")
        idleUntil { outboxEmpty() && shows("发言已记录") }
        // Exactly one copy after the retry shows it was not recorded twice.
        assertEquals(1, onAllNodesWithText("一号桌·甲：我在码头").fetchSemanticsNodes().size)
        onNodeWithTag("chat-draft").performTextReplacement("船在午夜离港")
        backend.failNextEvent = true
        tapWhenEnabled("chat-send")
        // The outbox holds the input before it goes out; the stand-in's flag clears once it got there.
        idleUntil { !outboxEmpty() && !backend.failNextEvent }
        // The activity is destroyed while the third message sits only in the outbox; the new
        // activity must pick it up.
        first.pause().stop().destroy()
        startApp()
        waitForText("船医")
        onNodeWithText("公聊").tap()
        waitForText("与主持对话")
        // After the restart the draft comes back from the outbox, and sending it empties the
        // outbox and shows the message.
        onNodeWithTag("chat-draft").assertTextContains("船在午夜离港")
        tapWhenEnabled("chat-send")
        idleUntil { outboxEmpty() && shows("一号桌·甲：船在午夜离港") }
        // A 201-character draft goes through send but is never shown as a message.
        onNodeWithTag("chat-draft").performTextReplacement("长".repeat(201))
        tapWhenEnabled("chat-send")
        // The status line passes with the next poll; what stays is the draft, an empty outbox and no message.
        idleUntil { outboxEmpty() && onAllNodes(hasTestTag("chat-send") and hasText("发送公聊") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("chat-draft").assertTextContains("长".repeat(201))
        assertFalse(shows("一号桌·甲：长长"))
    }

    @Test
    fun activitiesAndTrade() = runComposeUiTest {
        enterGame(backend)
        waitForText("活动 5")
        onNodeWithText("竞拍航海日志").assertExists()
        onNodeWithTag("player-activities").tap()
        waitForText("活动与主持消息")
        // A running countdown in 剩余 N 分 N 秒 form must appear, next to an activity marked 已结束.
        idleUntil { shows(Regex("^剩余 \\d+ 分 \\d+ 秒$")) }
        assertTrue(shows("已结束"))
        // Exact texts for the host message, balance, allowance, asset, team, trade and
        // adjudication rows.
        listOf(
            "主持：请各位先阅读案发现场。", "points：120", "码头通行额度 · 专用额度 50，已用 10（points），不可提现或转账",
            "铜钥匙 · 持有数量 2", "码头调查组 · 已登记\n成员：船医（代表）、阿青", "购买铜钥匙 · 付款", "第一轮裁决 · 你、老周：获胜",
        ).forEach { onNodeWithText(it).assertExists() }

        field("提交内容").performTextReplacement("码头")
        tapWhenEnabled("submit-act-where")
        idleUntil { backend.submissions("act-where").length() == 1 && outboxEmpty() }
        // Choosing 账房 sends the option id clerk, as checked below.
        onNodeWithText("账房").tap()
        tapWhenEnabled("submit-act-suspect")
        idleUntil { backend.submissions("act-suspect").length() == 1 }
        // Ticking the first two toggles sends their ids as a JSON array string, in that order.
        onAllNodes(isToggleable())[0].tap()
        onAllNodes(isToggleable())[1].tap()
        tapWhenEnabled("submit-act-clues")
        idleUntil { backend.submissions("act-clues").length() == 1 }
        field("密封金额").performTextReplacement("88")
        tapWhenEnabled("submit-act-bid")
        idleUntil { backend.submissions("act-bid").length() == 1 }
        assertEquals("clerk", backend.submissions("act-suspect").getJSONObject(0).getString("text"))
        assertEquals("[\"tracks\",\"ledger\"]", backend.submissions("act-clues").getJSONObject(0).getString("text"))
        // The sealed bid goes out with activity version 1.
        assertEquals(1, backend.submissions("act-bid").getJSONObject(0).getInt("version"))

        field("提交内容").performTextReplacement("仓库")
        idleUntil { onAllNodes(hasTestTag("submit-act-where") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The host revises the activity before the next poll shows it (the clock that runs the
        // polls is held), so the answer goes out against the old version.
        mainClock.autoAdvance = false
        // The activity's version changes while polling is held, so the second answer is sent
        // against the old version.
        backend.reviseActivity("act-where")
        onNodeWithTag("submit-act-where").tap()
        idleUntil { outboxEmpty() }
        mainClock.autoAdvance = true
        // Rejected: the outbox is emptied, the answer stays in its box and nothing is recorded.
        idleUntil { outboxEmpty() && onAllNodes(hasTestTag("submit-act-where") and hasText("提交") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        field("提交内容").assertTextContains("仓库")
        // Still one recorded submission: the rejected answer was not stored.
        assertEquals(1, backend.submissions("act-where").length())

        // In trade lines the viewer appears under the tablet's name 一号桌·甲.
        onNodeWithText("付款总额：一号桌·甲 → 阿青：30 积分").assertExists()
        onNodeWithText("阿青 → 一号桌·甲：航海日志 × 1 · 票面金额 30 points").assertExists()
        onNodeWithTag("trade-accept-act-trade").tap()
        waitForText("你已同意，等待成交；成交前仍可拒绝")
        // After accepting, only rejection stays possible, and rejecting cancels the trade with the
        // viewer named.
        onNodeWithTag("trade-accept-act-trade").assertIsNotEnabled()
        onNodeWithTag("trade-reject-act-trade").tap()
        waitForText("已取消：一号桌·甲已拒绝或撤回")
    }
}
