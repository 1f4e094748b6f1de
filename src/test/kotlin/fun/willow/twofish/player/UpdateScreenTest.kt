package `fun`.willow.twofish.player

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import `fun`.willow.twofish.backend.BackendStandIn
import `fun`.willow.twofish.backend.sha256
import `fun`.willow.twofish.backend.zip
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    /**
     * Port 0 lets the system pick a free port, so the servers of different tests don't collide.
     */
    private val backend = BackendStandIn().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.stop()

    @Test
    fun listReleases() = runComposeUiTest {
        startApp()
        onNodeWithText("下载并安装新版本").tap()
        waitForText("请先完成服务器配置并登录")
        onNodeWithText("当前版本：1.0.0").assertExists()
        onNodeWithText("重试").tap()
        waitForText("请先完成服务器配置并登录")
        onNodeWithText("返回").tap()
        waitForText("登录并加载平板")
        login(backend)
        waitForText("已登录：")
        onNodeWithText("下载并安装新版本").tap()
        waitForText("v1.1.0")
        onNodeWithText("修复聊天重试；资料支持全屏查看。").assertExists()
        onNodeWithText("zip 更新包 /", substring = true).assertExists()
        onNodeWithText("刷新").tap()
        waitForText("v1.1.0")
    }

    @Test
    fun downloadAndInstall() = runComposeUiTest {
        startApp()
        login(backend)
        waitForText("已登录：")
        onNodeWithText("下载并安装新版本").tap()
        waitForText("v1.1.0")
        onNodeWithText("下载安装").tap()
        waitForText("更新包已下载并解压完成，请在系统安装器中确认安装。")
        onNodeWithText("(100%)", substring = true).assertExists()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://fun.willow.twofish.player.fileprovider/app_updates/2fish-player-v1.1.0.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test
    fun installerChecksEachFailure() {
        val apk = File(System.getProperty("twofish.updateApk")!!).readBytes()
        val files = mapOf(
            "good.zip" to zip(mapOf("2fish-player-v1.1.0.apk" to apk)),
            "renamed.zip" to zip(mapOf("2fish-player-v1.2.0.apk" to apk)),
            "none.zip" to zip(mapOf("readme.txt" to "no apk".toByteArray())),
            "two.zip" to zip(mapOf("a/2fish-player-v1.1.0.apk" to apk, "b/2fish-player-v1.1.0.apk" to apk)),
            "fake.zip" to zip(mapOf("2fish-player-v1.1.0.apk" to "not an apk".toByteArray())),
        )
        val server = serve(files.mapKeys { "/${it.key}" })
        // Size and hash are computed from the zip that is actually served, so each case fails only
        // on the field it overrides.
        fun release(file: String, version: String = "1.1.0", packageName: String = app.packageName, bytes: ByteArray = files.getValue(file)) =
            AppRelease(3, version, packageName, bytes.size.toLong(), sha256(bytes), "", "")
        // The installer reports progress on Android's main thread, which this test thread runs.
        fun failure(release: AppRelease, file: String): String? {
            val install = CoroutineScope(Dispatchers.IO).async {
                AppUpdateInstaller(app).downloadAndInstall(release, "http://127.0.0.1:${server.address.port}/$file") {}
            }
            // Each pass idles the main looper to run what the installer posts there, and the loop
            // ends only when the job has completed.
            while (!install.isCompleted) shadowOf(Looper.getMainLooper()).idle()
            return install.getCompletionExceptionOrNull()?.message
        }
        try {
            assertEquals("更新记录不属于当前应用", failure(release("good.zip", packageName = "other.app"), "good.zip"))
            // A hash of the right length that matches nothing served.
            assertEquals("更新包 SHA-256 校验失败", failure(release("good.zip").copy(sha256 = "0".repeat(64)), "good.zip"))
            assertEquals("更新包大小校验失败", failure(release("good.zip").copy(fileSize = 5), "good.zip"))
            assertEquals("更新包内未找到 2fish-player-v1.1.0.apk", failure(release("none.zip"), "none.zip"))
            assertEquals("更新包内只能包含一个 APK", failure(release("two.zip"), "two.zip"))
            // The entry is named correctly but holds no APK, so no package name read from it can
            // match the release's.
            assertEquals("更新 APK 包名与发行记录不一致", failure(release("fake.zip"), "fake.zip"))
            // The name fits 1.2.0, but the bytes are the APK from good.zip, so the version read
            // from it differs from the release record.
            assertEquals("更新 APK 版本与发行记录不一致", failure(release("renamed.zip", version = "1.2.0"), "renamed.zip"))
            assertEquals("更新包下载失败：HTTP 404", failure(release("good.zip"), "missing.zip"))
            // None of the failing cases may reach the system installer.
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            server.stop(0)
        }
    }
}
