// The device stand-in for a person: starts MainActivity under Robolectric, as the launcher would,
// and shows the content its setContent was given in a real window until the window is closed.
// Started by the README's start command (under xvfb-run where there is no display); not a test.
package `fun`.willow.twofish.device

import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import `fun`.willow.twofish.player.MainActivity
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceWindow {
    @Test
    fun show() {
        // Robolectric sets java.awt.headless; a real window needs it off before AWT starts.
        System.setProperty("java.awt.headless", "false")
        // The window's lifecycle and the app's coroutines belong on the window's thread.
        Dispatchers.setMain(Dispatchers.Swing)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val closed = CountDownLatch(1)
        SwingUtilities.invokeLater {
            ComposeWindow().apply {
                title = "TwoFish Player"
                setSize(1280, 800)
                setContent { controller.get().content!!() }
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent) = closed.countDown()
                })
                defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
                isVisible = true
            }
        }
        // This thread is Android's main looper: it runs what is posted there, with the clock moving
        // on as the wall clock does, and never waits on the window's thread.
        val looper = shadowOf(Looper.getMainLooper())
        while (closed.count > 0) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        controller.pause().stop().destroy()
    }
}
