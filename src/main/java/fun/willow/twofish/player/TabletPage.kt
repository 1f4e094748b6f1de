/*
 * One page of tablet options with its number, size and overall total.
 */
package `fun`.willow.twofish.player

data class TabletPage(val items: List<TabletOption>, val page: Int, val pageSize: Int, val total: Long)
