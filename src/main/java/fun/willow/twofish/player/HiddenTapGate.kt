/*
 * Detects a quick burst of taps. Callers pass each tap's time to recordTap, which returns true
 * once for each completed burst.
 */
package `fun`.willow.twofish.player

private const val DEFAULT_REQUIRED_TAPS = 5
private const val DEFAULT_TAP_WINDOW_MS = 1200L

// Reports true once requiredTaps taps arrive within windowMs of the first one.
class HiddenTapGate(
    private val requiredTaps: Int = DEFAULT_REQUIRED_TAPS,
    private val windowMs: Long = DEFAULT_TAP_WINDOW_MS
) {
    private var firstTapAtMs = 0L
    private var tapCount = 0

    fun recordTap(nowMs: Long): Boolean {
        // A tap more than windowMs after the first one starts a new run. With the defaults, a
        // fifth tap at 1300 ms restarts the count at one.
        if (tapCount == 0 || nowMs - firstTapAtMs > windowMs) {
            firstTapAtMs = nowMs
            tapCount = 1
            return false
        }

        tapCount += 1
        if (tapCount < requiredTaps) return false

        reset()
        return true
    }

    fun reset() {
        firstTapAtMs = 0L
        tapCount = 0
    }
}
