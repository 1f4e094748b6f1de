/*
 * Pairs a tablet's numeric id with its remark; compared by value.
 */
package `fun`.willow.twofish.player

data class BootstrapTablet(val id: Long, val remark: String)
