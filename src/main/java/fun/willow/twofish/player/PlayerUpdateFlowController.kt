/*
 * Drives the app-update screen. Screen events go through handle, which either loads the release
 * list or starts an install, and every visible result is written into the shared PlayerAppState
 * flow. Opening the screen switches to it and loads releases. Back cancels any running install and
 * returns to Setup. An install holds a lock in installingReleaseId, which is set before its
 * coroutine launches and cleared by that coroutine or by Back. Refresh and install are ignored
 * while the lock is held.
 */
package `fun`.willow.twofish.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PlayerUpdateFlowController(
    private val coroutineScope: CoroutineScope,
    private val state: MutableStateFlow<PlayerAppState>,
    private val configSession: PlayerConfigSession,
    private val useCases: PlayerAppUseCases,
) {
    /**
     * Handle of the running install coroutine, kept so Back can cancel it. It is cleared by Back,
     * or by the job itself when it ends without being cancelled.
     */
    private var appUpdateInstallJob: Job? = null

    fun handle(event: AppUpdateEvent) {
        when (event) {
            AppUpdateEvent.BackClicked -> onBackFromUpdate()
            AppUpdateEvent.RefreshClicked -> onRefreshAppReleases()
            is AppUpdateEvent.InstallClicked -> onInstallAppRelease(event.release)
        }
    }

    fun open() {
        state.update { it.copy(screen = AppScreen.Update) }
        loadAppReleaseList()
    }

    private fun onBackFromUpdate() {
        // Cancelling first makes the job's finally block see itself inactive, so it leaves the
        // lock to the reset below.
        appUpdateInstallJob?.cancel()
        appUpdateInstallJob = null

        state.update { it.copy(
            screen = AppScreen.Setup,
            installingReleaseId = null,
            installProgress = null,
            statusMessage = "",
        ) }
    }

    private fun onRefreshAppReleases() {
        // A reload would null installProgress and clear statusMessage in the middle of a download,
        // so it is skipped while the lock is held.
        if (state.value.installingReleaseId != null) return
        loadAppReleaseList()
    }

    private fun onInstallAppRelease(release: AppRelease) {
        // Only one install runs at a time, so a second click while installingReleaseId is set does
        // nothing.
        if (state.value.installingReleaseId != null) return
        val credential = currentUpdateCredential() ?: run {
            state.update { it.copy(statusMessage = "请先完成服务器配置并登录") }
            return
        }

        // The lock and a zero-progress value are set synchronously before launch, so a fast second
        // click already sees the lock.
        state.update { it.copy(
            installingReleaseId = release.id,
            installProgress = AppUpdateProgress(0, release.fileSize),
            statusMessage = "",
        ) }

        appUpdateInstallJob = coroutineScope.launch {
            try {
                val download = useCases.requestAppReleaseDownloadURL(
                    apiBase = credential.apiBase,
                    token = credential.token,
                    releaseId = release.id,
                ).getOrThrow()
                useCases.downloadAndInstallApp(release, download.downloadUrl) { progress ->
                    state.update { it.copy(installProgress = progress) }
                }
                state.update { it.copy(statusMessage = "更新包已下载并解压完成，请在系统安装器中确认安装。") }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling does not show up as a failure message.
                throw error
            } catch (error: Throwable) {
                state.update { it.copy(
                    installProgress = null,
                    statusMessage = error.message ?: "下载安装失败",
                ) }
            } finally {
                // On success and failure this releases the install lock set before launch. A
                // cancelled job leaves it alone: Back has already released it, and a newer install
                // may hold it by the time this runs.
                if (isActive) {
                    state.update { it.copy(installingReleaseId = null) }
                    appUpdateInstallJob = null
                }
            }
        }
    }

    private fun loadAppReleaseList() {
        val credential = currentUpdateCredential() ?: run {
            state.update { it.copy(updateListState = AppUpdateListState.Failed("请先完成服务器配置并登录")) }
            return
        }
        state.update { it.copy(
            updateListState = AppUpdateListState.Loading,
            installProgress = null,
            statusMessage = "",
        ) }
        // This job is not tracked, so Back does not cancel it, and its result lands in
        // updateListState whenever it arrives.
        coroutineScope.launch {
            useCases.fetchAppReleases(
                apiBase = credential.apiBase,
                token = credential.token,
            ).onSuccess { releases ->
                state.update { it.copy(updateListState = AppUpdateListState.Loaded(releases)) }
            }.onFailure { error ->
                state.update { it.copy(updateListState = AppUpdateListState.Failed(error.message ?: "加载应用版本失败")) }
            }
        }
    }

    /**
     * Recomputed on every call from the current form, the saved config and the auth state. Null
     * means there is no usable login, and callers turn that into a message.
     */
    private fun currentUpdateCredential(): AppUpdateCredential? {
        return resolveAppUpdateCredential(
            form = state.value.form,
            savedConfig = configSession.current,
            authState = state.value.authState,
        )
    }
}
