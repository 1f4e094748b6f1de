/*
 * Unit tests, under Robolectric, for player-screen rules. They cover which reading supplies
 * artwork, how activity countdowns round, when the hidden tap gate opens, and how RuntimeResources
 * and RuntimeImageCache fetch, check and decode images. Fixtures name each resource by the sha256
 * of its bytes, build real PNGs with png and serve them from a local HttpServer via serve. Before
 * each test ShadowBitmapFactory is set to reject invalid data, so broken bytes fail to decode as
 * they would on a device.
 */
package `fun`.willow.twofish.player

import `fun`.willow.twofish.backend.sha256
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // As on a device, bytes that are no image decode to nothing.
    @Before fun realDecoding() = ShadowBitmapFactory.setAllowInvalidImageData(false)

    /**
     * Builds a reading with the given number of image media, whose asset ids are id-0, id-1 and so
     * on.
     */
    private fun reading(id: String, images: Int) = JSONObject().put("kind", "reading").put("documentId", id)
        .put("media", JSONArray(List(images) { JSONObject().put("assetId", "$id-$it").put("mimeType", "image/png") }))

    private fun activity(documentId: String, status: String) = JSONObject().put("kind", "activity")
        .put("activity", JSONObject().put("status", status).put("documentId", documentId))

    @Test
    fun artworkPrefersOpenActivityThenManyPagesThenLast() {
        val a = reading("a", 1)
        val b = reading("b", 3)
        val c = reading("c", 1)
        // An open activity's document wins over a reading with more pages; a closed activity is
        // ignored.
        assertSame(c, runtimeArtwork(listOf(a, b, c, activity("c", "open"), activity("a", "closed"))))
        // With no open activity, the reading with several pages (b, three images) wins.
        assertSame(b, runtimeArtwork(listOf(a, b, c, activity("a", "closed"))))
        // When every reading has one page, the last one is chosen.
        assertSame(c, runtimeArtwork(listOf(a, reading("b", 1), c)))
        // A reading with no images gives null even when an open activity points at it.
        assertNull(runtimeArtwork(listOf(reading("x", 0), activity("x", "open"))))
    }

    @Test
    fun remainingSecondsRoundUpAndPreferRemainingMs() {
        val now = 1_000_000L
        fun at(offsetMs: Long) = Instant.ofEpochMilli(now + offsetMs).atOffset(ZoneOffset.ofHours(8)).toString()
        // remainingMs wins over the deadline, so 1001 ms rounds up to 2 seconds and the 60-second
        // deadline is ignored.
        assertEquals(2L, runtimeActivityRemainingSeconds(JSONObject().put("remainingMs", 1001).put("deadline", at(60_000)), now))
        // Even 1 ms rounds up to a whole second.
        assertEquals(1L, runtimeActivityRemainingSeconds(JSONObject().put("remainingMs", 1).put("deadline", JSONObject.NULL), now))
        // With remainingMs null, a deadline 125 000 ms after now, written with a +08:00 offset,
        // gives 125, so the offset is applied when parsing.
        assertEquals(125L, runtimeActivityRemainingSeconds(JSONObject().put("remainingMs", JSONObject.NULL).put("deadline", at(125_000)), now))
        // A deadline 5 s in the past gives 0, not a negative count.
        assertEquals(0L, runtimeActivityRemainingSeconds(JSONObject().put("remainingMs", JSONObject.NULL).put("deadline", at(-5_000)), now))
    }

    @Test
    fun hiddenTapGateCountsWithinItsWindowFromTheFirstTap() {
        val gate = HiddenTapGate()
        // Five taps 300 ms apart open the gate, with the fifth at 1200 ms from the first.
        assertEquals(listOf(false, false, false, false, true), listOf(0L, 300L, 600L, 900L, 1200L).map(gate::recordTap))
        // Here the fifth tap comes 1201 ms after the first, outside the window, so nothing opens.
        assertEquals(listOf(false, false, false, false, false), listOf(2000L, 2300L, 2600L, 2900L, 3201L).map(gate::recordTap))
        // The late tap at 3201 started a new window counting one, so four more taps make five and
        // open at 3600.
        assertEquals(listOf(false, false, false, true), listOf(3300L, 3400L, 3500L, 3600L).map(gate::recordTap))
    }

    @Test
    fun resourcesAreCheckedBeforeTheyAreCached() = runBlocking {
        val image = png(4, 3)
        val id = sha256(image)
        val bad = "not an image".toByteArray()
        val badId = sha256(bad)
        // Serves a valid 4×3 PNG and non-image bytes, each under its own hash path.
        val server = serve(mapOf("/player/runtime/resources/$id" to image, "/player/runtime/resources/$badId" to bad))
        val resources = RuntimeResources(File(app.filesDir, "rules"), "http://127.0.0.1:${server.address.port}")
        fun manifest(vararg assets: Triple<String, Long, String>) = JSONObject().put("assets", JSONArray(assets.map { (assetId, size, type) ->
            JSONObject().put("assetId", assetId).put("byteSize", size).put("mimeType", type)
        }))
        // Gives the failure message, or null when prepare succeeds; the progress callback is
        // ignored.
        suspend fun failure(manifest: JSONObject, canDownload: Boolean = true) =
            runCatching { resources.prepare(manifest, "token", canDownload) {} }.exceptionOrNull()?.message
        try {
            // A non-image mime type is refused before any download.
            assertEquals("玩家图片清单类型无效", failure(manifest(Triple(id, image.size.toLong(), "audio/wav"))))
            // ABC is not accepted as an asset id.
            assertEquals("玩家图片清单无效", failure(manifest(Triple("ABC", 3, "image/png"))))
            // The same asset listed twice is refused.
            assertEquals("玩家图片清单重复", failure(manifest(Triple(id, image.size.toLong(), "image/png"), Triple(id, image.size.toLong(), "image/png"))))
            // With canDownload false, a file that is not on disk fails with the message asking the
            // host to prepare again.
            assertEquals("本场资源未准备完整，请主持重新准备后再开场", failure(manifest(Triple(id, image.size.toLong(), "image/png")), canDownload = false))
            // The declared size 2 differs from the served bytes.
            assertEquals("资源大小校验失败", failure(manifest(Triple(id, 2, "image/png"))))
            // Bytes whose hash matches but that do not decode as an image fail the content check.
            assertEquals("资源内容或图片格式校验失败", failure(manifest(Triple(badId, bad.size.toLong(), "image/png"))))
            // An asset the server does not have reports the HTTP status, 404.
            assertEquals("资源读取失败（404）", failure(manifest(Triple(sha256(byteArrayOf(1)), 1, "image/png"))))
            val progress = mutableListOf<String>()
            resources.prepare(manifest(Triple(id, image.size.toLong(), "image/png")), "token", true) { progress += it }
            // One asset gives one progress step, 1 / 1.
            assertEquals(listOf("准备本场资源 1 / 1"), progress)
            assertTrue(resources.file(id).isFile)
            // The failed asset was never stored under its id.
            assertFalse(resources.file(badId).exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun imageCacheKeepsBitmapsWithinItsBudgetAndReportsFailures() = runBlocking {
        // The base URL is never contacted here; files are written straight to resources.file
        // paths.
        val resources = RuntimeResources(File(app.filesDir, "cache"), "http://127.0.0.1")
        fun put(bytes: ByteArray) = sha256(bytes).also { resources.file(it).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        val small = put(png(4, 3))
        val large = put(png(4096, 4096))
        val broken = put("not an image".toByteArray())
        val cache = RuntimeImageCache(resources)
        val first = cache.read(small).getOrThrow()
        // A second read of the same id returns the cached bitmap instance.
        assertSame(first, cache.read(small).getOrThrow())
        cache.read(large).getOrThrow()
        // After the 4096×4096 image is decoded, the small image's next read is a new instance, so
        // the earlier bitmap was dropped.
        assertNotSame(first, cache.read(small).getOrThrow())
        // A missing file gives 原图尚未准备好; undecodable bytes give 原图无法读取.
        assertEquals("原图尚未准备好", cache.read(sha256(byteArrayOf(9))).exceptionOrNull()?.message)
        assertEquals("原图无法读取", cache.read(broken).exceptionOrNull()?.message)
    }
}
