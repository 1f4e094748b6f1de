/*
 * Keeps the whole player UI state as one immutable value, where each change returns a new instance
 * through copy. fromConfig builds the starting value on the Ready screen. The two mapping
 * functions slice out only the fields that the setup and update screens read. enterSetup and
 * resetAuthenticatedState both clear the authentication, tablet selection and bootstrap preview
 * parts, but they differ in what else they replace.
 */
package `fun`.willow.twofish.player

data class PlayerAppState(
    val screen: AppScreen,
    val readyState: ReadyState,
    val form: TabletSetupForm,
    val authState: SetupAuthState,
    val tabletSelectState: TabletSelectState,
    val bootstrapPreviewState: BootstrapPreviewState,
    val updateListState: AppUpdateListState,
    val installingReleaseId: Long?,
    val installProgress: AppUpdateProgress?,
    val statusMessage: String,
    val errorMessage: String,
) {
    companion object {
        /**
         * Only form comes from the config; all other fields start in their loading, idle, empty or
         * null states.
         */
        fun fromConfig(config: TabletConfig): PlayerAppState {
            return PlayerAppState(
                screen = AppScreen.Ready,
                readyState = ReadyState.Loading,
                form = config.toSetupForm(),
                authState = SetupAuthState.Idle,
                tabletSelectState = TabletSelectState(),
                bootstrapPreviewState = BootstrapPreviewState.Empty,
                updateListState = AppUpdateListState.Loading,
                installingReleaseId = null,
                installProgress = null,
                statusMessage = "",
                errorMessage = "",
            )
        }
    }
}

/**
 * errorMessage is passed as the setup screen's error, so any error set elsewhere also shows here.
 */
fun PlayerAppState.toTabletSetupScreenState(): TabletSetupScreenState {
    return TabletSetupScreenState(
        authState = authState,
        bootstrapPreviewState = bootstrapPreviewState,
        form = form,
        error = errorMessage,
        tabletSelectState = tabletSelectState,
    )
}

/**
 * statusMessage is reused as installMessage, so a status set for any reason appears on the update
 * screen.
 */
fun PlayerAppState.toAppUpdateScreenState(): AppUpdateScreenState {
    return AppUpdateScreenState(
        listState = updateListState,
        installingReleaseId = installingReleaseId,
        installProgress = installProgress,
        installMessage = statusMessage,
    )
}

fun PlayerAppState.enterSetup(
    savedConfig: TabletConfig,
    nextError: String,
): PlayerAppState {
    // The form is rebuilt from the saved config, which drops unsaved edits. Update list, install
    // progress and status message carry over unchanged.
    return copy(
        screen = AppScreen.Setup,
        form = savedConfig.toSetupForm(),
        authState = SetupAuthState.Idle,
        tabletSelectState = TabletSelectState(),
        bootstrapPreviewState = BootstrapPreviewState.Empty,
        errorMessage = nextError,
    )
}

fun PlayerAppState.resetAuthenticatedState(): PlayerAppState {
    // Unlike enterSetup, this keeps the current screen and form, and it always clears the error to
    // an empty string.
    return copy(
        authState = SetupAuthState.Idle,
        tabletSelectState = TabletSelectState(),
        bootstrapPreviewState = BootstrapPreviewState.Empty,
        errorMessage = "",
    )
}
