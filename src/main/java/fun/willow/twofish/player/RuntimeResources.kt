/*
 * Keeps a per-API disk cache of player images, each named by its SHA-256 hex digest. prepare
 * checks every manifest entry, then verifies cached files and downloads missing or invalid ones
 * two at a time while reporting a running count. download streams into a temporary file, checks
 * size, hash and image bounds, and only then renames the file into place.
 */
package `fun`.willow.twofish.player

import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val ResourceDownloadConcurrency = 2
private val ResourceHashPattern = Regex("[a-f0-9]{64}")

internal fun resourceHash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class RuntimeResources(private val filesDir: File, private val api: String) {
  /**
   * Hashing the API address gives each server its own subfolder.
   */
  private val folder = File(filesDir, "runtime-media/${resourceHash(api.toByteArray())}")
  /**
   * Only 64 lowercase hex characters are accepted, so an id cannot contain path separators.
   */
  fun file(asset: String): File { require(ResourceHashPattern.matches(asset)); return File(folder, asset) }
  internal fun valid(asset: RuntimeResource) = file(asset.id).let { it.isFile && imageFileValid(it, asset) }
  private fun imageFileValid(f: File, asset: RuntimeResource): Boolean {
    // Size is compared first because it needs no read. The hash then loads the whole file into
    // memory, and a bounds-only decode confirms the bytes parse as an image.
    if (f.length() != asset.size || resourceHash(f.readBytes()) != asset.id) return false
    return BitmapFactory.Options().apply { inJustDecodeBounds = true }
      .apply { BitmapFactory.decodeFile(f.path, this) }
      .let { it.outWidth > 0 && it.outHeight > 0 }
  }
  suspend fun prepare(manifest: JSONObject, token: String, canDownload: Boolean, progress: suspend (String) -> Unit) = withContext(Dispatchers.IO) {
    if (!folder.isDirectory && !folder.mkdirs()) error("无法创建资源缓存")
    val assets = manifest.getJSONArray("assets").let { a ->
      List(a.length()) { a.getJSONObject(it).let { o ->
        check(o.getString("mimeType").startsWith("image/")) { "玩家图片清单类型无效" }
        RuntimeResource(o.getString("assetId"), o.getLong("byteSize")).also { resource ->
          check(ResourceHashPattern.matches(resource.id) && resource.size in 1..(64L * 1024 * 1024)) { "玩家图片清单无效" }
        }
      } }
    }
    check(assets.map { it.id }.distinct().size == assets.size) { "玩家图片清单重复" }
    // At most two assets are checked or downloaded at the same time
    val semaphore = Semaphore(ResourceDownloadConcurrency)
    // Counts finished assets, cached or downloaded; with three assets the progress reads 1 / 3, 2
    // / 3, 3 / 3 in completion order.
    val done = AtomicInteger()
    coroutineScope {
      assets.map { asset -> async {
        semaphore.withPermit {
          ensureActive()
          if (!valid(asset)) {
            // Throwing here fails awaitAll and cancels the sibling tasks.
            if (!canDownload) throw IllegalStateException("本场资源未准备完整，请主持重新准备后再开场")
            download(asset, token)
          }
          progress("准备本场资源 ${done.incrementAndGet()} / ${assets.size}")
        }
      } }.awaitAll()
    }
  }
  internal suspend fun download(asset: RuntimeResource, token: String) {
    require(asset.size in 1..(64L * 1024 * 1024))
    val connection = (URL("${api.trimEnd('/')}/player/runtime/resources/${asset.id}").openConnection() as HttpURLConnection)
    // Cancelling disconnects the connection, so a blocked read fails instead of waiting out the
    // read timeout.
    suspendCancellableCoroutine<Unit> { continuation ->
      continuation.invokeOnCancellation { connection.disconnect() }
      if (continuation.isActive) continuation.resumeWith(runCatching {
        val part = File.createTempFile("resource-", ".part", folder)
        try {
          connection.connectTimeout = 10_000
          connection.readTimeout = 30_000
          connection.setRequestProperty("Authorization", "Bearer $token")
          if (connection.responseCode != 200) error("资源读取失败（${connection.responseCode}）")
          connection.inputStream.use { input ->
            part.outputStream().use { output ->
              val buffer = ByteArray(8192)
              var total = 0L
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // With size 1000 and a server sending 1001 bytes, the read that crosses 1000 trips
                // this before its bytes are written.
                if (total > asset.size) error("资源大小校验失败")
                output.write(buffer, 0, read)
              }
            }
          }
          if (!imageFileValid(part, asset)) error("资源内容或图片格式校验失败")
          // Checked again just before the rename, so a cancelled preparation never publishes a
          // file.
          if (!continuation.isActive) throw IllegalStateException("Resource preparation cancelled")
          if (!part.renameTo(file(asset.id))) error("无法保存资源文件")
        } finally {
          connection.disconnect()
          // After a successful rename this path no longer exists, so the delete only removes the
          // temporary file left by a failed attempt.
          part.delete()
        }
      })
    }
  }
}
