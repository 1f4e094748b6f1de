/*
 * Drives the ready screen. While the app shows it, the loaded ready state is rebuilt purely from
 * the saved tablet config; a config without bootstrap data sends the user back to setup with a
 * message. It shares the app state flow with the other controllers and writes only readyState,
 * leaving screen to them. One job slot is cancelled before each refresh and cleared on entering
 * setup.
 */
package `fun`.willow.twofish.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlayerReadyFlowController(
    private val coroutineScope: CoroutineScope,
    private val state: MutableStateFlow<PlayerAppState>,
    private val configSession: PlayerConfigSession,
    private val useCases: PlayerAppUseCases,
    private val enterSetupPage: (String) -> Unit,
) {
    private var readyRefreshJob: Job? = null

    fun refreshReady() {
        // Does nothing unless the screen is Ready, so calls made during setup or update leave
        // state untouched.
        if (!state.value.savedScreenIsReady()) return
        val config = configSession.current.takeIf { it.hasBootstrapConfig() } ?: run {
            enterSetup("请先完成系统配置")
            return
        }
        readyRefreshJob?.cancel()
        // The ready screen is rebuilt from the saved config alone.
        state.update {
            // copy keeps every other field, so screen stays Ready and only readyState is replaced.
            it.copy(
                readyState = ReadyState.Loaded(
                    bootstrap = PlayerBootstrap(
                        tablet = BootstrapTablet(
                            id = config.tabletId,
                            remark = config.tabletRemark,
                        ),
                        room = BootstrapRoom(
                            id = config.roomId,
                            name = config.roomName,
                        ),
                        script = BootstrapScript(
                            scriptId = config.scriptId,
                            name = config.scriptName,
                            intro = config.scriptIntro,
                        ),
                    ),
                    config = config,
                ),
            )
        }
    }

    /**
     * The job is cancelled and cleared before the handoff, so no older job can run after leaving
     * the ready screen.
     */
    fun enterSetup(nextError: String) {
        readyRefreshJob?.cancel()
        readyRefreshJob = null
        enterSetupPage(nextError)
    }

    private fun PlayerAppState.savedScreenIsReady(): Boolean {
        return screen == AppScreen.Ready
    }
}
