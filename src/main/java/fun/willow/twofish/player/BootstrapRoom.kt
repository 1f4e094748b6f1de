/*
 * Pairs a room's numeric id with its name; compared by value.
 */
package `fun`.willow.twofish.player

data class BootstrapRoom(val id: Long, val name: String)
