/*
 * Picks what to show while the game gets ready. A loading state shows a spinner with a caption. A
 * loaded state shows the runtime screen built from its config, and the hidden setup callback is
 * passed through to that screen unchanged. While loading, the callback is never invoked.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GameReadyScreen(
    readyState: ReadyState,
    onHiddenSetupEntry: () -> Unit
) {
    when (readyState) {
        // Fills the whole screen so the column's horizontal centering spans the full width.
        ReadyState.Loading -> LoadingReadyPanel(modifier = Modifier.fillMaxSize())
        is ReadyState.Loaded -> RuntimeScreen(
            config = readyState.config,
            onSetup = onHiddenSetupEntry
        )
    }
}

@Composable
private fun LoadingReadyPanel(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Color(0xFF67E8F9))
        Text("正在读取剧本...", color = Color(0xFFA1A1AA), fontSize = 16.sp)
    }
}
