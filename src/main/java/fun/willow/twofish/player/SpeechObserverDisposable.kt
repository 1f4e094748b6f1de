/*
 * When the Compose effect leaves, this detaches the lifecycle observer from its owner, then closes
 * the speech runtime if one was given.
 */
package `fun`.willow.twofish.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SpeechObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val runtime: RuntimeSpeech?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        runtime?.close()
    }
}
