/*
 * Combines the release list, the installing release's id, its progress and a status message.
 */
package `fun`.willow.twofish.player

data class AppUpdateScreenState(
    val listState: AppUpdateListState,
    val installingReleaseId: Long?,
    val installProgress: AppUpdateProgress?,
    val installMessage: String
)
