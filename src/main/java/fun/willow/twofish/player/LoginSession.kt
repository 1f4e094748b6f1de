/*
 * Pairs an auth token with the user it belongs to as a single value.
 */
package `fun`.willow.twofish.player

data class LoginSession(
    val token: String,
    val user: LoginUser
)
