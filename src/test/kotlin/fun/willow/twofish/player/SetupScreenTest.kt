/*
 * Compose tests of the setup screen against a fresh BackendStandIn. They cover which screen a
 * first or configured start opens, admin login, the paged and searchable tablet picker, and
 * choosing and saving a tablet. Fields are driven by their labels through field and login. Results
 * are checked through visible text and through the config TabletConfigStore loads back.
 */
package `fun`.willow.twofish.player

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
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
class SetupScreenTest {
    private val backend = BackendStandIn().start()

    @After fun stop() = backend.stop()

    @Test
    fun firstStartOpensSetupAndSavedConfigOpensPlayer() = runComposeUiTest {
        val first = startApp()
        waitForText("请先完成系统配置")
        onNodeWithText("登录并加载平板").assertIsDisplayed()
        first.pause().stop().destroy()
        // With the first activity destroyed and a config saved, the second start skips setup and
        // opens the player.
        TabletConfigStore(RuntimeEnvironment.getApplication())
            .save(TabletConfig(apiBase = backend.baseUrl, tabletId = 101, deviceToken = "saved-token", scriptName = "雾港疑云"))
        val second = startApp()
        idleUntil { onAllNodesWithTag("player-header").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(shows("请先完成系统配置"))
        second.pause().stop().destroy()
    }

    @Test
    fun adminLogin() = runComposeUiTest {
        startApp()
        // An empty base URL fails validation before any request is made.
        field("后端 API 基址").performTextReplacement("")
        onNodeWithText("登录并加载平板").performClick()
        waitForText("请输入 API 基址")
        login(backend, password = "wrong")
        waitForText("手机号或密码错误")
        login(backend)
        waitForText("已登录：13800000001")
        // A successful login clears the password field.
        field("管理员密码").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // Changing the phone drops the login.
        field("管理员手机号").performTextReplacement("13800000002")
        waitForText("登录后选择平板号")
        assertFalse(shows("已登录："))
    }

    @Test
    fun tabletPicker() = runComposeUiTest {
        startApp()
        login(backend)
        waitForText("已登录：")
        field("平板号").performClick()
        waitForText("#101 一号桌·甲")
        // #121 is absent until the list scrolls to index 19.
        assertFalse(shows("#121"))
        onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        waitForText("#121 仓库")
        // From the search text A12-3 only the digits 123 remain, and the list narrows to that
        // tablet.
        field("平板号").performTextReplacement("A12-3")
        waitForText("#123 仓库")
        field("平板号").assertTextContains("123")
        assertFalse(shows("#101"))
        // An id of 0 shows an error, which goes away when the list is closed with 收起.
        field("平板号").performTextReplacement("0")
        waitForText("平板号不正确")
        onNodeWithText("收起").performClick()
        idleUntil { !shows("平板号不正确") }
    }

    @Test
    fun chooseAndConfirm() = runComposeUiTest {
        startApp()
        login(backend)
        waitForText("已登录：")
        field("平板号").performClick()
        waitForText("#104")
        onNodeWithText("#104", substring = true).tap()
        // Tablet 104 has no room, so it cannot be confirmed; choosing 101 afterwards loads its
        // room and script.
        waitForText("平板 104 尚未绑定房间")
        field("平板号").performTextReplacement("101")
        waitForText("#101")
        onNodeWithText("#101", substring = true).tap()
        waitForText("房间：雾港一号厅")
        onNodeWithText("剧本：雾港疑云").assertExists()
        onNodeWithText("保存配置并进入播放器").tap()
        idleUntil { onAllNodesWithTag("player-header").fetchSemanticsNodes().isNotEmpty() }
        val saved = TabletConfigStore(RuntimeEnvironment.getApplication()).load()
        // The saved config holds the chosen tablet, its room and a non-blank device token.
        assertEquals(101L, saved.tabletId)
        assertEquals("雾港一号厅", saved.roomName)
        assertTrue(saved.deviceToken.isNotBlank())
        // Another start reuses the saved config and opens the player with no role yet.
        startApp()
        waitForText("平板号：101 · 角色：—")
    }
}
