/*
 * Setup auth as three states; only Authenticated carries a LoginSession.
 */
package `fun`.willow.twofish.player

sealed interface SetupAuthState {
    data object Idle : SetupAuthState
    data object LoggingIn : SetupAuthState
    data class Authenticated(val session: LoginSession) : SetupAuthState
}
