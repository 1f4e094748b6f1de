@file:JvmName("RuntimeSpeechKt")

package `fun`.willow.twofish.player

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val VoiceSampleRate = 16_000

const val MaxRecordingSeconds = 45

suspend fun transcribePCM(api: String, token: String, lease: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
    // Trailing slashes are trimmed, so a base ending in '/' never yields "//player".
    val url = URL("${api.trimEnd('/')}/player/runtime/transcribe")
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        // Connecting fails after 15 s, but reading may wait 90 s for the transcription.
        connection.readTimeout = 90_000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-Voice-Token", lease)
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        // Sends Content-Length up front and streams the body without buffering a second copy.
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
        // Any non-200 status throws; the finally block still disconnects.
        if (connection.responseCode != 200) error("Speech request failed")
        val response = connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        // Missing keys make JSONObject throw instead of returning null.
        if (response.getString("code") != "SUCCESS") error("Check failed.")
        response.getJSONObject("data").getString("text")
    } finally {
        connection.disconnect()
    }
}
