package `fun`.willow.twofish.player

import android.os.Looper
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import `fun`.willow.twofish.backend.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.WeakHashMap
import javax.imageio.ImageIO

private val shown = mutableStateOf<MainActivity?>(null)
private val devices = WeakHashMap<ComposeUiTest, Unit>()

/** Starts MainActivity as Android does and shows the content its setContent was given. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    shown.value = controller.get()
    // Keyed by the activity, so that a new activity composes afresh as on a device.
    if (devices.put(this, Unit) == null) setContent { shown.value?.let { activity -> key(activity) { activity.content?.invoke() } } }
    return controller
}

/** Waits for the condition while running what the app posted to Android's main looper. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis = timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shows(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shows(pattern: Regex) =
    onAllNodes(SemanticsMatcher("matches $pattern") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.matches(it.text) }
    }, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = idleUntil { shows(text) }

/** A click through the node's semantics, which also reaches nodes scrolled out of the screen. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Taps the tagged control once the app has enabled it (it waits for the connection and resources). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tapWhenEnabled(tag: String) {
    idleUntil { onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tag).tap()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label, substring = true))

/** Logs in on the setup screen as the backend stand-in's admin, as a user would. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.login(backend: BackendStandIn, password: String = "fish-admin") {
    field("后端 API 基址").performTextReplacement(backend.baseUrl)
    field("管理员手机号").performTextReplacement("13800000001")
    field("管理员密码").performTextReplacement(password)
    onNodeWithText("登录并加载平板").performClick()
}

/** From first start to the player screen: login, choose tablet 101, save. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.setUpTablet(backend: BackendStandIn): ActivityController<MainActivity> {
    val controller = startApp()
    login(backend)
    waitForText("已登录：")
    field("平板号").performClick()
    waitForText("#101")
    onNodeWithText("#101", substring = true).performClick()
    waitForText("保存配置并进入播放器")
    onNodeWithText("保存配置并进入播放器").tap()
    idleUntil { onAllNodesWithTag("player-header").fetchSemanticsNodes().isNotEmpty() }
    return controller
}

/** From first start to a player who has entered the running session and taken the last role. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.enterGame(backend: BackendStandIn): ActivityController<MainActivity> {
    val controller = setUpTablet(backend)
    idleUntil { backend.preparedHash("p-101").isNotEmpty() }
    backend.status = "running"
    waitForText("进入游戏 · 2 / 3")
    onNodeWithTag("player-enter-game").tap()
    waitForText("请选择角色 · 2 / 3")
    onNodeWithTag("role-seat-doctor").tap()
    waitForText("船医")
    return controller
}

/** A plain HTTP server on 127.0.0.1 that serves the given bytes by path, 404 for the rest. */
fun serve(files: Map<String, ByteArray>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { out -> body?.let(out::write) }
    }
    start()
}

fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
