/*
 * Starts recording when a press begins and hands release handling to recordWhilePressed. Each
 * guard returns early, and a missing microphone permission triggers the permission request instead
 * of recording.
 */
package `fun`.willow.twofish.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat

internal suspend fun PressGestureScope.recordOnPress(
    downOffset: Offset,
    speech: RuntimeSpeech?,
    context: Context,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    latestVoiceAllowed: State<Boolean>
) {
    if (!latestVoiceAllowed.value) return
    val runtime = speech ?: return
    if (runtime.occupied || runtime.processing) return
    // Without permission, this press records nothing. The user must press again after granting it.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    recordWhilePressed(
        runtime::startRecording,
        { tryAwaitRelease() },
        runtime::stopRecording,
        runtime::cancelRecording
    )
}
