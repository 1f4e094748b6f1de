/*
 * One selectable tablet entry, where only roomId may be null.
 */
package `fun`.willow.twofish.player

data class TabletOption(
  val id: Long,
  val isActive: Boolean,
  val remark: String,
  val roomId: Long?,
  val roomName: String
)
