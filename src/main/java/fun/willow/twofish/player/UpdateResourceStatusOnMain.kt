/*
 * Sets Compose status text on the main dispatcher and suspends the caller until the write is done.
 */
package `fun`.willow.twofish.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateResourceStatusOnMain(
    text: String,
    resourceStatus: MutableState<String?>
) {
    withContext(Dispatchers.Main) {
        resourceStatus.value = text
    }
}
