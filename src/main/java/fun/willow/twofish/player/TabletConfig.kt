/*
 * Holds the tablet's saved settings as immutable values, with empty strings and zero IDs as
 * defaults for anything never set.
 */
package `fun`.willow.twofish.player

data class TabletConfig(
  val adminPhone: String = "",
  val apiBase: String = "",
  val roomId: Long = 0L,
  val roomName: String = "",
  val scriptId: Long = 0L,
  val scriptIntro: String = "",
  val scriptName: String = "",
  val tabletId: Long = 0L,
  val tabletRemark: String = "",
  val deviceToken: String = ""
) {
  /**
   * True only when all three are usable, e.g. tabletId 0 or a blank token returns false.
   */
  fun hasBootstrapConfig(): Boolean = apiBase.isNotBlank() && tabletId > 0 && deviceToken.isNotBlank()
}
