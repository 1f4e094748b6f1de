/*
 * Shared stateless function that returns null for any input item.
 */
package `fun`.willow.twofish.player

internal object TabletPickerNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
