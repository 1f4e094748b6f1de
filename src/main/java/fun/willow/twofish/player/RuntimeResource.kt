/*
 * Identifies an image asset by its SHA-256 hex id and byte size.
 */
package `fun`.willow.twofish.player

internal data class RuntimeResource(val id: String, val size: Long)
