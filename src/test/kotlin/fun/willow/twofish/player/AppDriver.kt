package `fun`.willow.twofish.player

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does and shows the content its setContent was given. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    setContent { controller.get().content!!() }
    return controller
}

/** Waits for the condition while running what the app posted to Android's main looper. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis = timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.hasText(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = idleUntil { hasText(text) }
