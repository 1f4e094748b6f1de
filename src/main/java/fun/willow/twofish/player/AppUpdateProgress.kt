/*
 * Download progress in bytes; percent is clamped to 0–100 and reads 0 when the total is zero or
 * negative.
 */
package `fun`.willow.twofish.player

data class AppUpdateProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long
) {
    val percent: Float
        get() = if (totalBytes > 0L) {
            (bytesDownloaded.toFloat() / totalBytes.toFloat() * 100f).coerceIn(0f, 100f)
        } else {
            0f
        }
}
