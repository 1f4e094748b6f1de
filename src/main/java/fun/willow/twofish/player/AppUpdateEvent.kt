/*
 * User actions on the update screen; an install action carries the chosen release.
 */
package `fun`.willow.twofish.player

sealed interface AppUpdateEvent {
    data object RefreshClicked : AppUpdateEvent
    data class InstallClicked(val release: AppRelease) : AppUpdateEvent
    data object BackClicked : AppUpdateEvent
}
