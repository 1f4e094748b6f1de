/*
 * Release list state: loading, loaded with releases, or failed with a message.
 */
package `fun`.willow.twofish.player

sealed interface AppUpdateListState {
    data object Loading : AppUpdateListState
    data class Loaded(val releases: List<AppRelease>) : AppUpdateListState
    data class Failed(val message: String) : AppUpdateListState
}
