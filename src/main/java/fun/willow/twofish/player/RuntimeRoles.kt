package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets this lambda go straight into a Button-style content slot.
 */
private val returnRoleCardLabel: @Composable RowScope.() -> Unit = { Text("返回角色卡") }
