// The device stand-in for a person: starts MainActivity under Robolectric, as the launcher would,
// and shows the content its setContent was given in a real window until the window is closed.
// It plays the system's parts too: it asks the person in a plain dialog when the app requests a
// permission, its microphone is a quiet room that keeps time, and it prints each activity the app
// starts (there is no other app to open it). Started by the README's start command (under xvfb-run
// where there is no display); not a test.
package `fun`.willow.twofish.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import `fun`.willow.twofish.player.MainActivity
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceWindow {
    @Test
    fun show() {
        // Robolectric sets java.awt.headless; a real window needs it off before AWT starts.
        System.setProperty("java.awt.headless", "false")
        // The window's lifecycle and the app's coroutines belong on the window's thread.
        Dispatchers.setMain(Dispatchers.Swing)
        // A quiet room: each read gives silence once the time those bytes take (16-bit mono) has passed.
        ShadowAudioRecord.setSourceProvider { recorder ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(sizeInBytes * 1_000L / (recorder.sampleRate * 2))
                    audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
            }
        }
        val app = RuntimeEnvironment.getApplication()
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
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    ask(controller.get(), intent)
                } else {
                    println("Started activity: action=${intent.action} data=${intent.data} type=${intent.type}")
                }
            }
            Thread.sleep(20)
        }
        controller.pause().stop().destroy()
    }

    /** The system's permission prompt; its answer goes back through the activity's result path. */
    private fun ask(activity: Activity, request: Intent) {
        val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        SwingUtilities.invokeLater {
            val allowed = JOptionPane.showOptionDialog(
                null, "允许应用使用 ${permissions.joinToString()}？", "权限请求", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, arrayOf("允许", "拒绝"), "允许",
            ) == 0
            Handler(Looper.getMainLooper()).post {
                if (allowed) shadowOf(activity.application).grantPermissions(*permissions)
                val result = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
            }
        }
    }
}
