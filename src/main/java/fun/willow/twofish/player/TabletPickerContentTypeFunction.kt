/*
 * Turns a per-item content type function into an index-based one over the given items; an
 * out-of-range index throws.
 */
package `fun`.willow.twofish.player

internal class TabletPickerContentTypeFunction(
    private val contentType: (TabletOption) -> Any?,
    private val items: List<TabletOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
