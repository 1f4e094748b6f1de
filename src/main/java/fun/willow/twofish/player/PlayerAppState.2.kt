package `fun`.willow.twofish.player

/**
 * Copies only the setup-screen fields, so the setup screen never sees ready or update state.
 */
fun PlayerAppState.toTabletSetupScreenState(): TabletSetupScreenState {
    return TabletSetupScreenState(
        authState = authState,
        bootstrapPreviewState = bootstrapPreviewState,
        form = form,
        error = error,
        tabletSelectState = tabletSelectState,
    )
}

fun PlayerAppState.toAppUpdateScreenState(): AppUpdateScreenState {
    return AppUpdateScreenState(
        state = appUpdateListState,
        installingReleaseId = installingReleaseId,
        progress = installProgress,
        message = installMessage,
    )
}

/**
 * Refills the form from the saved config and clears sign-in, tablet choice and preview, so nothing
 * from a previous session carries over.
 */
fun PlayerAppState.enterSetup(
    savedConfig: TabletConfig,
    nextError: String,
): PlayerAppState {
    return copy(
        screen = AppScreen.Setup,
        form = savedConfig.toSetupForm(),
        authState = SetupAuthState.Idle,
        tabletSelectState = TabletSelectState(),
        bootstrapPreviewState = BootstrapPreviewState.Empty,
        error = nextError,
    )
}

/**
 * Keeps the screen and form but drops everything tied to the sign-in.
 */
fun PlayerAppState.resetAuthenticatedState(): PlayerAppState {
    return copy(
        authState = SetupAuthState.Idle,
        tabletSelectState = TabletSelectState(),
        bootstrapPreviewState = BootstrapPreviewState.Empty,
        error = "",
    )
}
