/*
 * State for the tablet-picker dialog, covering loaded items, paging, loading and error text.
 */
package `fun`.willow.twofish.player

data class TabletSelectState(
  val error: String = "",
  val showDialog: Boolean = false,
  val items: List<TabletOption> = emptyList(),
  val loading: Boolean = false,
  val page: Int = 1,
  val total: Int = 0
) {
  /**
   * Items covered so far are page × page size, and more remain while that is below total.
   */
  val hasMore: Boolean get() = page * TABLET_SELECT_PAGE_SIZE < total
}
