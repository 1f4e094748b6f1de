/*
 * Compose tests of the player screen after setup, each starting from setUpTablet against a fresh
 * BackendStandIn. They cover the waiting header, reconnects and protocol checks, resource
 * preparation, role choice, the document library, and the hidden way back to setup. The backend's
 * status and schemaVersion are set directly to drive the app. Its connects, ackedCursor and
 * preparedHash are read to observe it, while idleUntil runs the main looper until the screen
 * catches up.
 */
package `fun`.willow.twofish.player

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import `fun`.willow.twofish.backend.BackendStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val backend = BackendStandIn().start()

    @After fun stop() = backend.stop()

    @Test
    fun connectAndFollow() = runComposeUiTest {
        setUpTablet(backend)
        waitForText("等待主持开始游戏")
        onNodeWithText("平板号：101 · 角色：—").assertExists()
        // The script title appears in several nodes; exactly one is clickable, and that one serves
        // as the hidden setup entry.
        onAllNodesWithText("雾港疑云").filterToOne(hasClickAction()).assertExists()
        // Some text in minutes:seconds form must appear.
        idleUntil { shows(Regex("^\\d+:\\d\\d$")) }
        idleUntil { backend.ackedCursor("p-101") > 0 }
        val connects = backend.connects
        // Once sessions expire, seeing the running status needs a new connection, so connects
        // rises.
        backend.expireSessions()
        backend.status = "running"
        waitForText("进入游戏 · 2 / 3")
        assertTrue(backend.connects > connects)
        backend.status = "stopped"
        // After the switch to stopped, at least one more connection follows.
        idleUntil { backend.connects > connects + 1 }
        // A schema version the app does not support brings up the protocol mismatch message.
        backend.schemaVersion = 3
        waitForText("玩家端协议不匹配，请同步升级服务与 APK")
    }

    @Test
    fun sessionResources() = runComposeUiTest {
        setUpTablet(backend)
        // Waits for the backend to record a prepared hash for p-101 before checking the waiting
        // text.
        idleUntil { backend.preparedHash("p-101").isNotEmpty() }
        waitForText("等待主持开始游戏")
    }

    @Test
    fun enterAndChooseRole() = runComposeUiTest {
        setUpTablet(backend)
        idleUntil { backend.preparedHash("p-101").isNotEmpty() }
        backend.status = "running"
        waitForText("进入游戏 · 2 / 3")
        onNodeWithTag("player-enter-game").tap()
        waitForText("请选择角色 · 2 / 3")
        // The seat taken by tablet 102 is marked; the header counts 2 / 3.
        onNodeWithText("平板 102 已选").assertExists()
        // Tapping the captain seat only opens its description; after closing it, the doctor seat
        // is taken.
        onNodeWithTag("role-seat-captain").tap()
        waitForText("货轮的船长，最后一个见到货物的人。")
        onNodeWithText("关闭").tap()
        onNodeWithTag("role-seat-doctor").tap()
        waitForText("船医")
        // The artwork loads asynchronously, so the assertion is polled through runCatching.
        idleUntil { runCatching { onNodeWithContentDescription("已授权剧本画面").assertExists() }.isSuccess }
    }

    @Test
    fun library() = runComposeUiTest {
        setUpTablet(backend)
        idleUntil { backend.preparedHash("p-101").isNotEmpty() }
        onNodeWithTag("player-library").tap()
        waitForText("我的资料")
        onNodeWithText("电台录音 · 说明").assertExists()
        onNodeWithText("案发现场 · 原图 1 页").assertExists()
        // The three-page document opens on page 1; stepping on and opening full screen each poll
        // for the page image.
        onNodeWithText("人物档案 · 原图 3 页").tap()
        waitForText("第 1 / 3 页")
        onNodeWithText("下一页").tap()
        waitForText("第 2 / 3 页")
        idleUntil { runCatching { onNodeWithContentDescription("原资料第 2 页").assertExists() }.isSuccess }
        onNodeWithText("全屏查看原图").tap()
        idleUntil { runCatching { onNodeWithContentDescription("放大原资料第 2 页").assertExists() }.isSuccess }
        onNodeWithText("查看文字参考").tap()
        waitForText("三份旅客登记表。")
    }

    @Test
    fun hiddenSetupEntry() = runComposeUiTest {
        setUpTablet(backend)
        waitForText("等待主持开始游戏")
        val title = onAllNodesWithText("雾港疑云").filterToOne(hasClickAction())
        // Taps 400 ms apart put the fifth at 1600 ms from the first, past the gate's window, so
        // setup does not open.
        repeat(5) {
            title.tap()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // Lets the last partial window lapse before the quick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        assertTrue(shows("平板号：101 · 角色：—"))
        // Five taps with no time between them open setup, already filled from the saved config.
        repeat(5) { title.tap() }
        waitForText("登录并加载平板")
        field("后端 API 基址").assertTextContains(backend.baseUrl)
        onNode(hasText("平板号", substring = true) and hasText("101")).assertExists()
        field("管理员手机号").assertTextContains("13800000001")
    }
}
