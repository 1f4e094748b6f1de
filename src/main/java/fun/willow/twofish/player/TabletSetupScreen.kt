package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val appUpdateLabel: @Composable RowScope.() -> Unit = { Text("应用更新") }

/**
 * With no RowScope receiver, this fits only slots typed as plain () -> Unit.
 */
private val tabletNumberLabel: @Composable () -> Unit = { Text("平板号") }

/**
 * The LazyItemScope receiver means this can only be used inside a lazy list item block.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
  Row(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Fixed 18dp square, so the spinner keeps one size however wide the row is.
    CircularProgressIndicator(modifier = Modifier.height(18.dp).width(18.dp), color = Color(0xFF67E8F9), strokeWidth = 2.dp)
    Text("加载中", color = Color(0xFFA1A1AA), fontSize = 13.sp)
  }
}

private val confirmAndSaveLabel: @Composable RowScope.() -> Unit = { Text("确认并保存配置") }
