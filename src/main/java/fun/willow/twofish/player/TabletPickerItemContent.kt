/*
 * Composable body for one lazy-list item: looks up the option at the index and renders it as a
 * row, so that choosing the row sends a TabletChosen event through onEvent.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TabletPickerItemContent(
    private val items: List<TabletOption>,
    private val onEvent: (SetupEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // The chosen handler is rebuilt only when the event callback changes.
        val onChosen = remember(onEvent) { TabletChosenHandler(onEvent) }
        TabletOptionRow(option, onChosen)
    }
}
