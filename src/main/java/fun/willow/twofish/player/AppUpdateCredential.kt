/*
 * Pairs an API base address with the token used to call it.
 */
package `fun`.willow.twofish.player

data class AppUpdateCredential(val apiBase: String, val token: String)
