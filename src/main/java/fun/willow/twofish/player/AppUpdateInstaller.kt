/*
 * Downloads a release's zip on the IO dispatcher, verifies its size and SHA-256, extracts the one
 * expected APK, checks that APK's package and version, and hands it to the system installer.
 * downloadAndInstall drives the flow: downloadZip writes into the cache update directory while
 * hashing and sending throttled progress to the main thread, extractExpectedApk copies the
 * matching entry, and openInstaller shares the APK through a FileProvider. The zip and the APK
 * share one cache directory, and each download first clears leftover zip and apk files from it. A
 * failed check deletes the file it was checking before the error propagates.
 */
package `fun`.willow.twofish.player

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
private const val APP_UPDATE_APK_PREFIX = "2fish-player-v"
private const val APP_UPDATE_APK_SUFFIX = ".apk"
private const val APP_UPDATE_DIR = "app-updates"
private const val APP_UPDATE_ZIP_PREFIX = "2fish-v"
private const val APP_UPDATE_ZIP_SUFFIX = ".zip"
/**
 * Connect timeout and per-read timeout, both in milliseconds.
 */
private const val DOWNLOAD_CONNECT_TIMEOUT_MS = 15000
private const val DOWNLOAD_READ_TIMEOUT_MS = 30000
private const val PROGRESS_INTERVAL_MS = 250L

class AppUpdateInstaller(
    private val context: Context,
) {
    suspend fun downloadAndInstall(release: AppRelease, downloadUrl: String, onProgress: (AppUpdateProgress) -> Unit) {
        // Checks the release against this app's package name before any network work starts.
        validateAppUpdatePackage(release, context.packageName)
        val apkFile = withContext(Dispatchers.IO) {
            val zipFile = downloadZip(release, downloadUrl, onProgress)
            try {
                extractExpectedApk(zipFile, release).also { apk ->
                    try {
                        // getPackageArchiveInfo returns null for an archive it cannot parse, so
                        // null name and version are passed to the check in that case.
                        val packageInfo = context.packageManager.getPackageArchiveInfo(apk.path, 0)
                        validateAppUpdateArchive(
                            release,
                            packageInfo?.packageName,
                            packageInfo?.versionName,
                        )
                    } catch (e: Exception) {
                        // Removes an APK that failed the archive check; the zip itself is deleted
                        // by the finally block whatever happens.
                        apk.delete()
                        throw e
                    }
                }
            } finally {
                zipFile.delete()
            }
        }
        withContext(Dispatchers.Main) {
            // Stops here if the coroutine was cancelled, so the installer is not opened for an
            // abandoned update.
            coroutineContext.ensureActive()
            openInstaller(apkFile)
        }
    }

    private suspend fun downloadZip(
        release: AppRelease,
        downloadUrl: String,
        onProgress: (AppUpdateProgress) -> Unit,
    ): File {
        val updateDir = File(context.cacheDir, APP_UPDATE_DIR).apply { mkdirs() }
        // Deletes zip and apk files from earlier attempts; subdirectories and other file types are
        // left alone.
        updateDir.cleanupUpdateDir()
        val zipName = expectedZipName(release)
        val zipFile = File(updateDir, zipName)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = DOWNLOAD_CONNECT_TIMEOUT_MS
                readTimeout = DOWNLOAD_READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            connection.connect()
            val code = connection.responseCode
            // Any status outside 2xx aborts before the body is read.
            if (code !in 200..299) {
                throw IllegalStateException("更新包下载失败：HTTP $code")
            }
            // Prefers the release's declared size. Otherwise it uses Content-Length, which is -1
            // when unknown and becomes 0, so percent then reads 0.
            val totalBytes = release.fileSize.takeIf { it > 0 }
                ?: connection.contentLengthLong.coerceAtLeast(0L)
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var downloadedBytes = 0L
            var lastEmitAt = 0L
            emitProgress(onProgress, AppUpdateProgress(bytesDownloaded = 0, totalBytes = totalBytes))
            connection.inputStream.use { input ->
                zipFile.outputStream().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        // Hashes exactly the bytes written, so the digest matches the file without
                        // reading it a second time.
                        digest.update(buffer, 0, read)
                        downloadedBytes += read
                        // Report progress at most every 250 ms.
                        val now = System.currentTimeMillis()
                        if (now - lastEmitAt >= PROGRESS_INTERVAL_MS) {
                            emitProgress(
                                onProgress,
                                AppUpdateProgress(bytesDownloaded = downloadedBytes, totalBytes = totalBytes),
                            )
                            lastEmitAt = now
                        }
                    }
                }
            }
            // Final report after the loop, because the last chunks may have fallen inside the
            // throttle window and gone unreported.
            emitProgress(onProgress, AppUpdateProgress(bytesDownloaded = downloadedBytes, totalBytes = totalBytes))
            // The size is checked only when the release declares a positive size.
            if (release.fileSize > 0 && zipFile.length() != release.fileSize) {
                zipFile.delete()
                throw IllegalStateException("更新包大小校验失败")
            }
            // Lowercase hex with two digits per byte, so byte 0x0A becomes "0a" and the result is
            // 64 characters long.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            // A blank expected hash skips the check; otherwise the comparison ignores case.
            if (release.sha256.isNotBlank() && actualSha.lowercase(Locale.US) != release.sha256.lowercase(Locale.US)) {
                zipFile.delete()
                throw IllegalStateException("更新包 SHA-256 校验失败")
            }
            return zipFile
        } finally {
            connection?.disconnect()
        }
    }

    private fun extractExpectedApk(zipFile: File, release: AppRelease): File {
        val updateDir = File(context.cacheDir, APP_UPDATE_DIR).apply { mkdirs() }
        val expectedName = expectedApkName(release)
        val apkFile = File(updateDir, expectedName)
        var found = false
        ZipInputStream(BufferedInputStream(zipFile.inputStream(), DEFAULT_BUFFER_SIZE)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Only the last path segment is compared, so "dist/2fish-player-v1.2.apk" matches
                // release "1.2". The output always goes to the fixed file in the update directory,
                // never to the path named in the entry.
                val entryName = File(entry.name).name
                if (!entry.isDirectory && entryName == expectedName) {
                    // A second matching entry (for example, in another folder) is rejected, and
                    // the copy already written is deleted.
                    if (found) {
                        apkFile.delete()
                        throw IllegalStateException("更新包内只能包含一个 APK")
                    }
                    apkFile.outputStream().use { output -> zip.copyTo(output) }
                    found = true
                }
                zip.closeEntry()
            }
        }
        // A missing or zero-length APK counts as not found.
        if (!found || apkFile.length() <= 0L) {
            apkFile.delete()
            throw IllegalStateException("更新包内未找到 $expectedName")
        }
        return apkFile
    }

    private fun File.cleanupUpdateDir() {
        listFiles()
            ?.filter { it.isFile && (it.extension.equals("zip", ignoreCase = true) || it.extension.equals("apk", ignoreCase = true)) }
            ?.forEach { it.delete() }
    }

    /**
     * For versionName "1.4.0" this gives "2fish-v1.4.0.zip".
     */
    private fun expectedZipName(release: AppRelease): String = "$APP_UPDATE_ZIP_PREFIX${release.versionName}$APP_UPDATE_ZIP_SUFFIX"

    /**
     * For versionName "1.4.0" this gives "2fish-player-v1.4.0.apk".
     */
    private fun expectedApkName(release: AppRelease): String = "$APP_UPDATE_APK_PREFIX${release.versionName}$APP_UPDATE_APK_SUFFIX"

    private suspend fun emitProgress(onProgress: (AppUpdateProgress) -> Unit, progress: AppUpdateProgress) {
        // Runs the callback on the main thread and suspends the download loop until it has been
        // delivered.
        withContext(Dispatchers.Main) { onProgress(progress) }
    }

    private fun openInstaller(file: File) {
        // The authority is the package name plus ".fileprovider". A FileProvider with that
        // authority must expose the cache update directory, or this call throws.
        val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // Lets the installer read the content URI without any file permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A new task is required because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
