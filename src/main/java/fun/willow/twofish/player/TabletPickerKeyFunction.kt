/*
 * Turns a per-item key function into an index-based one by applying it to the item at that index.
 */
package `fun`.willow.twofish.player

internal class TabletPickerKeyFunction(
    private val key: (TabletOption) -> Any,
    private val items: List<TabletOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
