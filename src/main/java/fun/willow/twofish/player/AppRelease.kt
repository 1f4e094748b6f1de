/*
 * Release metadata, including the expected file size and SHA-256 that the installer checks.
 */
package `fun`.willow.twofish.player

data class AppRelease(
    val id: Long,
    val versionName: String,
    val packageName: String,
    val fileSize: Long,
    val sha256: String,
    val changeLog: String,
    val createdAt: String
)
