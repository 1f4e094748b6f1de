package `fun`.willow.twofish.player

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import `fun`.willow.twofish.backend.BackendStandIn
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val backend = BackendStandIn().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() {
        backend.stop()
        ShadowAudioRecord.clearSource()
    }

    /** The microphone: one second of 16 kHz mono PCM, then silence. */
    private fun speak(bytes: Int) {
        // One counter serves every source the provider makes, so the given bytes are handed out
        // once in total, not once per recorder.
        val left = AtomicInteger(bytes)
        ShadowAudioRecord.setSourceProvider { _ ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Each read gets the smaller of the request and what is left: 32,000 bytes
                    // read 4,096 at a time give seven full reads, then 3,328 bytes, then 0.
                    val n = minOf(sizeInBytes, left.get()).also { left.addAndGet(-it) }
                    if (n == 0) Thread.sleep(5)
                    return n
                }
            }
        }
    }

    @Test
    fun holdToAskAPublicQuestion() = runComposeUiTest {
        val activity = enterGame(backend).get()
        val voice = onNodeWithTag("chat-voice")
        voice.performTouchInput { down(center); up() }
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric records the request but never answers it, so the test grants the permission
        // and delivers the result itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitForText("麦克风已允许，请再次按住说话")
        assertEquals("", backend.microphoneHolder())

        speak(32_000)
        voice.performTouchInput { down(center) }
        idleUntil { backend.microphoneHolder() == "p-101" && shows("正在录音，松开提交") }
        assertTrue(runCatching { backend.claimMicrophone("p-102") }.isFailure)
        Thread.sleep(200)
        voice.performTouchInput { up() }
        waitForText("识别结果：语音提问（1.0 秒）")
        idleUntil { backend.microphoneHolder() == "" }
        onNodeWithText("公聊").tap()
        waitForText("一号桌·甲：语音提问（1.0 秒）")
        onNodeWithText("关闭").tap()

        speak(32_000)
        // Sliding 2,000 px up before release cancels the recording: the lease is dropped and
        // nothing is transcribed.
        voice.performTouchInput { down(center); moveBy(Offset(0f, -2_000f)); up() }
        idleUntil { shows("录音中，松开后识别并公开提交") && backend.microphoneHolder() == "" && shows("按住说话") }
        Thread.sleep(300)
        idleUntil { true }
        assertTrue(shows("录音中，松开后识别并公开提交") && !shows("识别结果") && !shows("正在识别"))

        // With no audio the recording is empty, so it has to end in the failure text and still
        // free the lease.
        speak(0)
        voice.performTouchInput { down(center) }
        idleUntil { shows("正在录音，松开提交") }
        voice.performTouchInput { up() }
        waitForText("未保存提问：语音识别失败，请重新录音")
        idleUntil { backend.microphoneHolder() == "" }

        backend.claimMicrophone("p-102")
        waitForText("他人正在说话或 DM 播报中")
        voice.performTouchInput { down(center); up() }
        assertEquals("p-102", backend.microphoneHolder())
    }

    @Test
    fun recordWhilePressedFinishesOnReleaseAndCancelsOtherwise() = runBlocking {
        val calls = mutableListOf<String>()
        suspend fun press(started: Boolean, released: () -> Boolean) = runCatching {
            recordWhilePressed({ started }, { released() }, { calls += "finish" }, { calls += "cancel" })
        }
        // Not started calls neither callback. Released calls finish. Not released, or a release
        // check that throws a cancellation, calls cancel, and the cancellation still propagates.
        press(false) { true }
        press(true) { true }
        press(true) { false }
        val failure = press(true) { throw CancellationException("gone") }
        assertEquals(listOf("finish", "cancel", "cancel"), calls)
        assertTrue(failure.exceptionOrNull() is CancellationException)
    }

    @Test
    fun leaseIsRenewedUntilARenewalFails() = runTest {
        val renewals = AtomicInteger()
        var lost = 0
        // The counter reaches 1 and 2 with success and fails at 3, so one loss is reported and
        // renewals stop; after five intervals the count is still 3.
        maintainMicrophoneLease(this, { renewals.incrementAndGet() < 3 }, { lost++ })
        advanceTimeBy(MicrophoneRenewIntervalMs * 5)
        runCurrent()
        assertEquals(3, renewals.get())
        assertEquals(1, lost)
        // A renewal that fails because the lease is being given up does not report a loss.
        lateinit var job: Job
        // job is assigned before the first renewal, which runs only after an interval. Cancelling
        // from inside the renewal makes its failure a release, not a loss.
        job = maintainMicrophoneLease(this, { job.cancel(); false }, { lost++ })
        advanceTimeBy(MicrophoneRenewIntervalMs + 1)
        runCurrent()
        assertTrue(job.isCancelled)
        assertEquals(1, lost)
    }

    @Test
    fun leaseIsReleasedAfterTranscriptionEvenWhenItFails() = runBlocking {
        val admin = loginToServer(backend.baseUrl, "13800000001", "fish-admin").getOrThrow()
        val device = enrollRuntimeDevice(backend.baseUrl, admin.token, 101).getOrThrow()
        val player = runtimeRequest(backend.baseUrl, "/player/runtime/connect", "POST", null, JSONObject().put("deviceToken", device)).getOrThrow()
        val speech = RuntimeSpeech(app, backend.baseUrl, player.getString("token"), {}, {})
        assertEquals("语音提问（1.0 秒）", speech.recognizeRecordedPCM(ByteArray(32_000)))
        assertEquals("", backend.microphoneHolder())
        assertTrue(runCatching { speech.recognizeRecordedPCM(ByteArray(0)) }.isFailure)
        assertEquals("", backend.microphoneHolder())
    }
}
