/*
 * Startup readiness: either still loading, or bootstrap and tablet config loaded.
 */
package `fun`.willow.twofish.player

sealed interface ReadyState {
    data object Loading : ReadyState

    data class Loaded(
        val bootstrap: PlayerBootstrap,
        val config: TabletConfig,
    ) : ReadyState
}
