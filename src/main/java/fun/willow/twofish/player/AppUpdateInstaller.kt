package `fun`.willow.twofish.player

private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
private const val APP_UPDATE_APK_PREFIX = "2fish-player-v"
private const val APP_UPDATE_APK_SUFFIX = ".apk"
private const val APP_UPDATE_DIR = "app-updates"
private const val APP_UPDATE_ZIP_PREFIX = "2fish-v"
private const val APP_UPDATE_ZIP_SUFFIX = ".zip"
/**
 * Both timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read.
 */
private const val DOWNLOAD_CONNECT_TIMEOUT_MS = 15000
private const val DOWNLOAD_READ_TIMEOUT_MS = 30000
private const val PROGRESS_INTERVAL_MS = 250L
