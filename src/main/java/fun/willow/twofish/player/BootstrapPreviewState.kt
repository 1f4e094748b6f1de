/*
 * Models a bootstrap preview as empty, loading, or loaded with its PlayerBootstrap.
 */
package `fun`.willow.twofish.player

sealed interface BootstrapPreviewState {
    data object Empty : BootstrapPreviewState

    data object Loading : BootstrapPreviewState

    data class Loaded(val bootstrap: PlayerBootstrap) : BootstrapPreviewState
}
