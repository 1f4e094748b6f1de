package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held as top-level values with a RowScope receiver so they fit Button content slots.
 */
private val agreeLabel: @Composable RowScope.() -> Unit = { Text("同意") }
private val rejectLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }
