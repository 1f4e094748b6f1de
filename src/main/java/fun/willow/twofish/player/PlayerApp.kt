/*
 * Renders the player UI from one state value owned by the view model, which is collected as
 * Compose state so that each new value recomposes the tree. PlayerApp connects the view model's
 * dispatch as the event sink and passes it, with the state, to PlayerAppContent. PlayerAppContent
 * applies a dark color scheme and shows one of three screens chosen by state.screen. Events from
 * the setup and update screens are wrapped in PlayerAppEvent variants before they reach dispatch.
 */
package `fun`.willow.twofish.player

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PlayerApp(viewModel: PlayerAppViewModel) {
    val state = viewModel.state.collectAsState().value
    // Keying remember on viewModel keeps one function reference across recompositions, so children
    // are not handed a new lambda each time; a different view model yields a new reference.
    val onEvent: (PlayerAppEvent) -> Unit = remember(viewModel) { viewModel::dispatch }
    PlayerAppContent(state = state, onEvent = onEvent)
}

@Composable
fun PlayerAppContent(state: PlayerAppState, onEvent: (PlayerAppEvent) -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PlayerGold,
            onPrimary = Color(0xFF20170D),
            secondary = PlayerGold,
            secondaryContainer = Color(0xFF30271A),
            onSecondaryContainer = PlayerText,
            background = PlayerBackground,
            onBackground = PlayerText,
            surface = PlayerPanel,
            onSurface = PlayerText,
            outline = PlayerBorder,
            surfaceContainer = PlayerPanel,
            surfaceContainerHigh = PlayerPanel,
            surfaceContainerHighest = PlayerPanel,
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            when (state.screen) {
                // The ready screen forwards only the hidden setup entry; it takes no other event
                // sink.
                AppScreen.Ready -> GameReadyScreen(
                    readyState = state.readyState,
                    onHiddenSetupEntry = { onEvent(PlayerAppEvent.HiddenSetupEntry) },
                )

                // The setup and update screen states are rebuilt from the full state on every
                // recomposition by the mapping extensions.
                AppScreen.Setup -> TabletSetupScreen(
                    state = state.toTabletSetupScreenState(),
                    onEvent = { onEvent(PlayerAppEvent.Setup(it)) },
                )

                AppScreen.Update -> AppUpdateScreen(
                    state = state.toAppUpdateScreenState(),
                    onEvent = { onEvent(PlayerAppEvent.Update(it)) },
                )
            }
        }
    }
}
