/*
 * Records 16 kHz mono 16-bit PCM from the microphone while holding a lease from the runtime
 * microphone endpoint, then uploads the audio for speech recognition. startRecording claims a
 * lease, starts an AudioRecord, and runs a background loop that reads into a shared buffer.
 * stopRecording waits for that loop, passes the bytes to transcribePCM, and reports either the
 * text or a status message. While the lease is held, a job from maintainMicrophoneLease gets a
 * renew call and a handler for a lost lease. A generation counter, raised on each start and
 * cancel, makes results from an abandoned attempt get dropped.
 */
package `fun`.willow.twofish.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RuntimeSpeech(
    private val context: Context,
    private val api: String,
    private val token: String,
    private val onTranscript: (String) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * These flags are Compose state, so UI that reads them recomposes when they change; only this
     * class sets them.
     */
    var recording by mutableStateOf(false)
        private set
    var processing by mutableStateOf(false)
        private set
    /**
     * Only refresh sets this flag, and a failed refresh leaves it unchanged.
     */
    var occupied by mutableStateOf(false)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recorder: AudioRecord? = null
    private var capture: Job? = null
    /**
     * An empty lease means none is held, and release then sends no request.
     */
    private var lease = ""
    /**
     * stopRecording captures this value, and a transcript is delivered only if the value is
     * unchanged when recognition finishes.
     */
    private var generation = 0L
    private var heartbeat: Job? = null
    private var pcm = ByteArrayOutputStream()
    private var closed = false
    /**
     * This flag blocks a second claim while the first one's request is suspended.
     */
    private var claiming = false

    suspend fun refresh() {
        runtimeRequest(api, "/player/runtime/microphone", "POST", token, JSONObject().put("operation", "state"))
            .onSuccess { state ->
                val participant = state.getString("participantId")
                // The microphone counts as occupied if the response names a participant but
                // returns no playerToken, or if it reports playing.
                val browserLeaseMissing = participant.isNotBlank() && state.optString("playerToken").isBlank()
                occupied = browserLeaseMissing || state.getBoolean("playing")
            }
    }

    private suspend fun claim(): Boolean {
        if (closed || recording || processing || claiming) return false
        claiming = true
        try {
            // The first claim sends an empty lease. On failure, the return inside the inline
            // lambda exits claim with false, and the finally block still clears claiming.
            runtimeRequest(api, "/player/runtime/microphone", "POST", token, JSONObject().put("operation", "claim").put("leaseToken", lease))
                .onFailure {
                    onStatus("麦克风占用中或连接中断，请稍后重试")
                    return false
                }
                .onSuccess { lease = it.getString("playerToken") }
            heartbeat?.cancel()
            // The renew and expiry handlers capture this lease, so expiry does nothing once the
            // lease has been released or replaced.
            val currentLease = lease
            heartbeat = maintainMicrophoneLease(
                scope,
                {
                    runtimeRequest(api, "/player/runtime/microphone", "POST", token, JSONObject().put("operation", "renew").put("leaseToken", currentLease)).isSuccess
                },
                {
                    if (!closed && lease == currentLease) {
                        cancelRecording()
                        onStatus("麦克风租约已失效，提问没有提交，请重新录音")
                    }
                },
            )
            return true
        } finally {
            claiming = false
        }
    }

    suspend fun startRecording(): Boolean {
        if (closed || recording || processing || claiming) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        // The generation is raised before the suspending claim. If a cancel or another start runs
        // during the claim, attempt no longer matches and the new lease is released.
        val attempt = generation + 1
        generation = attempt
        if (!claim()) return false
        if (closed || attempt != generation) {
            release()
            return false
        }
        try {
            // The buffer is at least 200 ms of audio: 16000 × 2 × 200 / 1000 = 6400 bytes.
            val minimum = AudioRecord.getMinBufferSize(
                VoiceSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(VoiceSampleRate * 2 * 200 / 1_000)
            @Suppress("MissingPermission")
            val candidate = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                VoiceSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minimum,
            )
            // The exception thrown here is caught below, which cancels the attempt and releases
            // the lease.
            if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                candidate.release()
                throw IllegalStateException("Microphone initialization failed")
            }
            recorder = candidate
            pcm = ByteArrayOutputStream()
            candidate.startRecording()
            recording = true
            onStatus("录音中，松开后识别并公开提交")
            capture = scope.launch(Dispatchers.IO) {
                // 3200 bytes is 100 ms at 16 kHz, 16-bit, mono.
                val buffer = ByteArray(3_200)
                while (isActive && recording) {
                    val read = candidate.read(buffer, 0, buffer.size)
                    // A negative read is an AudioRecord error code, so the recording is cancelled
                    // on the main thread.
                    if (read < 0) {
                        withContext(Dispatchers.Main) {
                            cancelRecording()
                            onStatus("录音失败，提问没有提交")
                        }
                        break
                    }
                    if (read > 0) pcm.write(buffer, 0, read)
                    // Stop automatically after about 45 seconds of 16 kHz mono 16-bit audio.
                    if (pcm.size() >= VoiceSampleRate * 2 * MaxRecordingSeconds) {
                        // The limit is 16000 × 2 × 45 = 1,440,000 bytes. stopRecording changes
                        // state and the recorder, so it runs on the main thread.
                        withContext(Dispatchers.Main) { stopRecording() }
                        break
                    }
                }
            }
            return true
        } catch (error: RuntimeException) {
            cancelRecording()
            onStatus("无法启动麦克风，提问没有提交")
            return false
        }
    }

    fun stopRecording() {
        // A repeated stop, or a stop after cancelRecording, does nothing.
        if (!recording) return
        recording = false
        processing = true
        // Stopping makes the blocked read return. join then waits for the last write, so the
        // snapshot below holds every byte.
        recorder?.stop()
        val job = capture
        val endedGeneration = generation
        scope.launch {
            job?.join()
            recorder?.release()
            recorder = null
            capture = null
            val audio = pcm.toByteArray()
            pcm.reset()
            try {
                try {
                    val transcript = transcribePCM(api, token, lease, audio)
                    if (!closed && generation == endedGeneration) {
                        if (transcript.isBlank()) {
                            onStatus("未识别到内容，提问没有提交")
                        } else {
                            onTranscript(transcript)
                        }
                    }
                } catch (error: Exception) {
                    if (!closed && generation == endedGeneration) {
                        onStatus("未保存提问：语音识别失败，请重新录音")
                    }
                }
            } finally {
                // The lease is released whether recognition succeeds or fails, and processing
                // clears only after that.
                release()
                processing = false
            }
        }
    }

    /**
     * This path sends audio supplied by the caller instead of recording it. check throws
     * IllegalStateException if the claim is refused.
     */
    suspend fun recognizeRecordedPCM(audio: ByteArray): String {
        check(claim())
        processing = true
        return try {
            transcribePCM(api, token, lease, audio)
        } finally {
            release()
            processing = false
        }
    }

    private suspend fun release() {
        heartbeat?.cancel()
        heartbeat = null
        val current = lease
        lease = ""
        if (current.isNotEmpty()) {
            runtimeRequest(api, "/player/runtime/microphone", "POST", token, JSONObject().put("operation", "release").put("leaseToken", current))
        }
    }

    fun cancelRecording() {
        // Raising the generation makes a pending stopRecording, or a startRecording still inside
        // claim, discard its result.
        generation++
        heartbeat?.cancel()
        heartbeat = null
        recording = false
        capture?.cancel()
        capture = null
        // stop can throw when the recorder never started; that exception is ignored so teardown
        // continues.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        pcm.reset()
        // release suspends, so it runs in the scope; the lease field is cleared when that
        // coroutine runs.
        scope.launch { release() }
    }

    fun pause() = cancelRecording()

    /**
     * Setting closed first makes later starts and claims return false and silences pending
     * callbacks.
     */
    fun close() {
        closed = true
        cancelRecording()
    }
}

const val VoiceSampleRate = 16_000

const val MaxRecordingSeconds = 45

/**
 * The raw PCM is posted with the bearer token and the lease in X-Voice-Token. Any response other
 * than HTTP 200 with code SUCCESS throws; otherwise the function returns data.text.
 */
suspend fun transcribePCM(api: String, token: String, lease: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
    val url = URL("${api.trimEnd('/')}/player/runtime/transcribe")
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 90_000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-Voice-Token", lease)
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        // The body length is declared up front, so the array is streamed with a fixed
        // Content-Length instead of chunked encoding.
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
        if (connection.responseCode != 200) error("Speech request failed")
        val response = connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        if (response.getString("code") != "SUCCESS") error("Check failed.")
        response.getJSONObject("data").getString("text")
    } finally {
        connection.disconnect()
    }
}
