/*
 * Declares the suspending operations the player flows call: admin login, tablet and release
 * fetches, bootstrap loading and app install. Each fetch takes the API base and a token and
 * returns a Result.
 */
package `fun`.willow.twofish.player

interface PlayerAppUseCases {
    suspend fun loginAdmin(apiBase: String, phone: String, password: String): Result<LoginSession>
    suspend fun fetchTablets(apiBase: String, token: String, tabletId: Long?, page: Int, pageSize: Int): Result<TabletPage>
    suspend fun fetchAppReleases(apiBase: String, token: String): Result<List<AppRelease>>
    suspend fun fetchBootstrap(apiBase: String, token: String, tabletId: Long): Result<PlayerBootstrap>
    suspend fun requestAppReleaseDownloadURL(apiBase: String, token: String, releaseId: Long): Result<AppReleaseDownloadURL>
    /**
     * Returns nothing itself, so callers follow the download and install only through onProgress.
     */
    suspend fun downloadAndInstallApp(release: AppRelease, downloadUrl: String, onProgress: (AppUpdateProgress) -> Unit)
}
