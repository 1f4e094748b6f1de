/*
 * Adapts a chosen tablet option into a TabletChosen setup event for the callback.
 */
package `fun`.willow.twofish.player

internal class TabletChosenHandler(private val onEvent: (SetupEvent) -> Unit) : (TabletOption) -> Unit {
    override fun invoke(option: TabletOption) {
        onEvent(SetupEvent.TabletChosen(option))
    }
}
