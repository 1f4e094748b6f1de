/*
 * Holds a script's id, name and intro; compared by value.
 */
package `fun`.willow.twofish.player

data class BootstrapScript(val scriptId: Long, val name: String, val intro: String)
