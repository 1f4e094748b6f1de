/*
 * Implements PlayerAppUseCases by passing each call's arguments unchanged to a top-level function,
 * or for app updates to the injected AppUpdateInstaller. It keeps no state, so each server call
 * takes the API base, and all but loginAdmin a token, from the caller.
 */
package `fun`.willow.twofish.player

class DefaultPlayerAppUseCases(
    private val appUpdateInstaller: AppUpdateInstaller,
) : PlayerAppUseCases {
    override suspend fun loginAdmin(
        apiBase: String,
        phone: String,
        password: String,
    ): Result<LoginSession> = loginToServer(apiBase, phone, password)

    /**
     * A null tabletId is forwarded as is to listTablets.
     */
    override suspend fun fetchTablets(
        apiBase: String,
        token: String,
        tabletId: Long?,
        page: Int,
        pageSize: Int,
    ): Result<TabletPage> = listTablets(apiBase, token, tabletId, page, pageSize)

    override suspend fun fetchBootstrap(
        apiBase: String,
        token: String,
        tabletId: Long,
    ): Result<PlayerBootstrap> = loadPlayerBootstrap(apiBase, token, tabletId)

    override suspend fun fetchAppReleases(apiBase: String, token: String): Result<List<AppRelease>> =
        listAppReleases(apiBase, token)

    override suspend fun requestAppReleaseDownloadURL(
        apiBase: String,
        token: String,
        releaseId: Long,
    ): Result<AppReleaseDownloadURL> = createAppReleaseDownloadURL(apiBase, token, releaseId)

    /**
     * Returns whatever downloadAndInstall returns; onProgress is handed to the installer
     * unchanged.
     */
    override suspend fun downloadAndInstallApp(
        release: AppRelease,
        downloadUrl: String,
        onProgress: (AppUpdateProgress) -> Unit,
    ) = appUpdateInstaller.downloadAndInstall(release, downloadUrl, onProgress)
}
