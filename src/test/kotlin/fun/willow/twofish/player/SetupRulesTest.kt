/*
 * Unit tests for setup logic outside the UI: the order of form validation, merging paged tablet
 * lists and parsing search ids, dropping stale request replies, persisting TabletConfig, and the
 * checks PlayerSetupFlowController makes on confirm. Each test builds its objects directly.
 * Robolectric supplies the application that TabletConfigStore and AppUpdateInstaller take.
 */
package `fun`.willow.twofish.player

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun validatorsReportTheFirstFailureInOrder() {
        // Fields are checked as API base, phone, password, then tablet id. Blank-only text counts
        // as empty, and only http or https schemes pass.
        assertEquals("请输入 API 基址", validateSetup(" ", "", "", ""))
        assertEquals("API 基址需要包含 http:// 或 https://", validateSetup("ftp://host", "", "", ""))
        assertEquals("请输入管理员手机号", validateSetup("https://host", " ", "", ""))
        // The invalid tablet id x is never reached, because the empty password fails first.
        assertEquals("请输入管理员密码", validateSetup("http://host", "138", "", "x"))
        assertEquals("请输入有效的平板号", validateSetup("http://host", "138", "pw", "0"))
        // A leading space in the base URL is accepted.
        assertNull(validateSetup(" http://host", "138", "pw", "12"))
    }

    @Test
    fun tabletPagesMergeByIdAndSearchIdsParse() {
        fun option(id: Long, remark: String) = TabletOption(id, true, remark, null, "")
        // An item with an id already present is replaced in place (id 2 keeps its position and
        // takes remark new), and new ids are appended.
        val merged = mergeTabletItems(listOf(option(1, "a"), option(2, "old")), listOf(option(2, "new"), option(3, "c")))
        assertEquals(listOf(1L, 2L, 3L), merged.map { it.id })
        assertEquals("new", merged[1].remark)
        assertEquals(12L, parseTabletSearchID(" 12 "))
        // Search text is trimmed; empty, zero, negative and non-numeric input all give null.
        listOf("", "0", "-5", "1a").forEach { assertNull(it, parseTabletSearchID(it)) }
    }

    @Test
    fun staleRepliesAreNotCurrent() = runBlocking {
        val coordinator = SetupRequestCoordinator(this)
        val seen = mutableListOf<Boolean>()
        // Suspends until the block has run inside the coordinator, so the checks are recorded in
        // order.
        suspend fun request(stamp: SetupRequestCoordinator.Stamp, block: suspend () -> Unit) {
            val done = CompletableDeferred<Unit>()
            coordinator.startRequest(stamp) { block(); done.complete(Unit) }
            done.await()
        }
        val preview = coordinator.beginBootstrapPreviewRequest()
        request(preview) {
            seen += coordinator.isCurrent(preview)
            coordinator.beginTabletListRequest()
            // A tablet-list request does not make the preview stale, but a newer preview request
            // does.
            seen += coordinator.isCurrent(preview)
            coordinator.beginBootstrapPreviewRequest()
            seen += coordinator.isCurrent(preview)
        }
        val list = coordinator.beginTabletListRequest()
        request(list) {
            coordinator.beginLoginRequest()
            // A login request makes the running tablet-list request stale.
            seen += coordinator.isCurrent(list)
        }
        assertEquals(listOf(true, true, false, false), seen)
        assertEquals(false, coordinator.isCurrent(preview))
    }

    @Test
    fun tabletConfigStoreRoundTrip() {
        val config = TabletConfig("138", "http://host", 3, "房间", 7, "简介", "剧本", 101, "备注", "token")
        TabletConfigStore(app).save(config)
        // A new store loads a config equal to the saved one, so every field round-trips.
        assertEquals(config, TabletConfigStore(app).load())
    }

    @Test
    fun confirmChecksLoginThenPreviewThenTabletNumber() = runBlocking {
        val session = LoginSession("admin-token", LoginUser(1, "138", "管理员"))
        val preview = PlayerBootstrap(BootstrapTablet(101, ""), BootstrapRoom(1, "房间"), BootstrapScript(7, "剧本", "简介"))
        // The form asks for tablet 102, while the preview loaded later is for tablet 101.
        val state = MutableStateFlow(
            PlayerAppState.fromConfig(TabletConfig()).copy(
                screen = AppScreen.Setup,
                form = TabletSetupForm(adminPhone = "138", apiBase = "http://host", tabletId = "102"),
            )
        )
        val controller = PlayerSetupFlowController(
            this, state, PlayerConfigSession(TabletConfigStore(app)),
            DefaultPlayerAppUseCases(AppUpdateInstaller(app)), {}, {},
        )
        // Each confirm reports the first step still missing: login, then the preview, then the
        // mismatch between 102 and 101.
        controller.handle(SetupEvent.ConfirmClicked)
        assertEquals("请先登录", state.value.errorMessage)
        state.value = state.value.copy(authState = SetupAuthState.Authenticated(session))
        controller.handle(SetupEvent.ConfirmClicked)
        assertEquals("请先选择并确认平板号", state.value.errorMessage)
        state.value = state.value.copy(bootstrapPreviewState = BootstrapPreviewState.Loaded(preview))
        controller.handle(SetupEvent.ConfirmClicked)
        assertEquals("平板号已变更，请重新确认绑定信息", state.value.errorMessage)
    }
}
