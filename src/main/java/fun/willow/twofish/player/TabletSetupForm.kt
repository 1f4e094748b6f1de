/*
 * Holds setup input as raw strings, including tabletId, with a prefilled API base.
 */
package `fun`.willow.twofish.player

data class TabletSetupForm(
  val adminPhone: String = "",
  val apiBase: String = "https://api.tablet.example",
  val password: String = "",
  val tabletId: String = ""
)
