/*
 * Draws the app update screen from an AppUpdateScreenState and turns each button press into an
 * AppUpdateEvent passed to onEvent; this code itself starts no loading or download. The list state
 * picks one of three panels: a spinner while loading, an error message with a retry button, or the
 * release list. While installingReleaseId is set, the refresh button and every install button are
 * disabled. The optional progress and message fields add a progress panel and a status note above
 * the releases, and formatProgress and formatBytes turn byte counts into readable text.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AppUpdateScreen(
    state: AppUpdateScreenState,
    onEvent: (AppUpdateEvent) -> Unit
) {
    val context = LocalContext.current
    val listState = state.listState
    // Looks up the installed package's own version on each recomposition; getPackageInfo with
    // flags 0 asks for no extra data, and a null versionName is shown as "unknown" rather than
    // "null".
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("App Update", color = Color(0xFF67E8F9), fontSize = 13.sp)
                Text("应用更新", color = Color.White, fontSize = 30.sp)
                Text("当前版本：$versionName", color = Color(0xFFA1A1AA), fontSize = 14.sp)
            }
            // Back does not navigate here; it only emits BackClicked, so the handler decides what
            // leaving the screen means.
            Button(
                onClick = { onEvent(AppUpdateEvent.BackClicked) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF27272A),
                    contentColor = Color.White
                )
            ) {
                Text("返回")
            }
        }

        // Only the Loaded branch uses the install fields of the state, so progress and messages
        // stay hidden while the list is loading or has failed.
        when (listState) {
            AppUpdateListState.Loading -> LoadingPanel()
            is AppUpdateListState.Failed -> ErrorPanel(
                message = listState.message,
                onRefresh = { onEvent(AppUpdateEvent.RefreshClicked) }
            )
            is AppUpdateListState.Loaded -> ReleaseList(
                releases = listState.releases,
                installingReleaseId = state.installingReleaseId,
                installProgress = state.installProgress,
                installMessage = state.installMessage,
                onEvent = onEvent
            )
        }
    }
}

@Composable
private fun LoadingPanel() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF18181B), RoundedCornerShape(8.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The height modifier bounds the spinner to 20dp so it lines up with the text in the row.
        CircularProgressIndicator(
            modifier = Modifier.height(20.dp),
            color = Color(0xFF67E8F9),
            strokeWidth = 2.dp
        )
        Text("正在加载版本...", color = Color(0xFFA1A1AA))
    }
}

@Composable
private fun ErrorPanel(message: String, onRefresh: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF450A0A), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The message is shown exactly as given in the Failed state, with no extra formatting.
        Text(message, color = Color(0xFFFECACA))
        Button(
            onClick = onRefresh,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF06B6D4),
                contentColor = Color(0xFF091114)
            )
        ) {
            Text("重试")
        }
    }
}

@Composable
private fun ReleaseList(
    releases: List<AppRelease>,
    installingReleaseId: Long?,
    installProgress: AppUpdateProgress?,
    installMessage: String,
    onEvent: (AppUpdateEvent) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Refreshing is blocked while any release is installing, so the list cannot be
            // reloaded under a running download.
            Button(
                onClick = { onEvent(AppUpdateEvent.RefreshClicked) },
                enabled = installingReleaseId == null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF27272A),
                    contentColor = Color.White
                )
            ) {
                Text("刷新")
            }
            Text("最近 ${releases.size} 个版本", color = Color(0xFFA1A1AA), fontSize = 13.sp)
        }
        // The progress panel depends only on installProgress being non-null, not on
        // installingReleaseId, so the two fields are shown independently.
        if (installProgress != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF052E2F), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // percent is treated as a 0 to 100 value and scaled to the 0 to 1 range the
                // indicator expects, e.g. 42 becomes 0.42.
                LinearProgressIndicator(
                    progress = { installProgress.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF67E8F9),
                    trackColor = Color(0xFF164E63)
                )
                Text(
                    formatProgress(installProgress),
                    color = Color(0xFFA7F3D0),
                    fontSize = 13.sp
                )
            }
        }
        // A blank or whitespace-only message hides the note entirely instead of drawing an empty
        // box.
        if (installMessage.isNotBlank()) {
            Text(
                text = installMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF052E16), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                color = Color(0xFFA7F3D0)
            )
        }
        if (releases.isEmpty()) {
            Text(
                text = "暂无可下载版本",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF18181B), RoundedCornerShape(8.dp))
                    .padding(16.dp),
                color = Color(0xFFA1A1AA)
            )
        } else {
            // installing is true only for the release whose id matches, which changes its button
            // label, while disabled is true for every release once any id is set, so only one
            // install can be started from this list at a time.
            releases.forEach { release ->
                ReleaseItem(
                    release = release,
                    installing = installingReleaseId == release.id,
                    disabled = installingReleaseId != null,
                    onEvent = onEvent
                )
            }
        }
    }
}

@Composable
private fun ReleaseItem(
    release: AppRelease,
    installing: Boolean,
    disabled: Boolean,
    onEvent: (AppUpdateEvent) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF18181B), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets the text column take the width left over by the install button, so a
            // long changelog wraps instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "v${release.versionName}",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "zip 更新包 / ${formatBytes(release.fileSize)}",
                    color = Color(0xFFA1A1AA),
                    fontSize = 13.sp
                )
                // An empty or blank changelog is skipped so no empty line is added to the card.
                if (release.changeLog.isNotBlank()) {
                    Text(
                        text = release.changeLog,
                        color = Color(0xFFD4D4D8),
                        fontSize = 14.sp
                    )
                }
            }
            // The whole AppRelease is sent with InstallClicked, so the handler receives the
            // release object itself, not just its id.
            Button(
                onClick = { onEvent(AppUpdateEvent.InstallClicked(release)) },
                enabled = !disabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF06B6D4),
                    contentColor = Color(0xFF091114)
                )
            ) {
                Text(if (installing) "下载中..." else "下载安装")
            }
        }
    }
}

/**
 * Both sizes go through formatBytes, so a total of zero or less shows as "-"; the percentage is
 * cut toward zero by toInt, e.g. 99.9 shows as 99%.
 */
private fun formatProgress(progress: AppUpdateProgress): String {
    val downloaded = formatBytes(progress.bytesDownloaded)
    val total = formatBytes(progress.totalBytes)
    return "$downloaded / $total (${progress.percent.toInt()}%)"
}

// Scales the size to the largest unit (up to GB) that keeps it at or above 1.
private fun formatBytes(bytes: Long): String {
    // Zero or negative sizes print "-", which also covers an unknown total during a download.
    if (bytes <= 0L) return "-"
    val units = listOf("B", "KB", "MB", "GB")
    var size = bytes.toDouble()
    var unitIndex = 0
    // Each pass divides by 1024 and moves up one unit, stopping at GB; for example 1536 bytes
    // gives 1.5 after one pass and prints "1.5 KB", while 5 * 1024^4 bytes stops at GB and prints
    // "5120.0 GB".
    while (size >= 1024 && unitIndex < units.lastIndex) {
        size /= 1024
        unitIndex += 1
    }
    // Plain bytes are printed as a whole number, e.g. 500 gives "500 B", while larger units keep
    // one decimal; format uses the default locale, so the decimal separator can differ between
    // devices.
    return if (unitIndex == 0) "${size.toInt()} ${units[unitIndex]}" else "%.1f %s".format(size, units[unitIndex])
}
