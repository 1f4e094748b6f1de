package `fun`.willow.twofish.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @Test
    fun firstStartOpensSetup() = runComposeUiTest {
        startApp()
        waitForText("请先完成系统配置")
        onNodeWithText("系统配置").assertIsDisplayed()
        onNodeWithText("登录并加载平板").assertIsDisplayed()
    }
}
