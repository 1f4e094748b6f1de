/*
 * Holds a download address for a release, with its expiry kept as a string.
 */
package `fun`.willow.twofish.player

data class AppReleaseDownloadURL(val downloadUrl: String, val expiresAt: String)
