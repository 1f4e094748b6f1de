/*
 * Launches a job that renews a microphone lease every intervalMs, with the first renewal after one
 * full interval. The first false result stops the loop, and lost is called only if the job wasn't
 * cancelled.
 */
package `fun`.willow.twofish.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal const val MicrophoneRenewIntervalMs = 10_000L

internal fun maintainMicrophoneLease(
    scope: CoroutineScope,
    renew: suspend () -> Boolean,
    lost: () -> Unit,
    intervalMs: Long = MicrophoneRenewIntervalMs,
): Job = scope.launch {
    while (isActive) {
        delay(intervalMs)
        if (!renew()) {
            if (isActive) lost()
            break
        }
    }
}
