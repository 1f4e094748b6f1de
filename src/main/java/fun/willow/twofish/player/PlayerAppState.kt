package `fun`.willow.twofish.player

data class PlayerAppState(
    val screen: AppScreen,
    val readyState: ReadyState,
    val form: TabletSetupForm,
    val authState: SetupAuthState,
    val tabletSelectState: TabletSelectState,
    val bootstrapPreviewState: BootstrapPreviewState,
    val appUpdateListState: AppUpdateListState,
    val installingReleaseId: Long?,
    val installProgress: AppUpdateProgress?,
    val installMessage: String,
    val error: String,
) {
    companion object {
        /**
         * Only the setup form is taken from the config; the app opens on the Ready screen with
         * readiness, the update list and everything else at their initial loading, idle or empty
         * values.
         */
        fun fromConfig(config: TabletConfig): PlayerAppState {
            return PlayerAppState(
                screen = AppScreen.Ready,
                readyState = ReadyState.Loading,
                form = config.toSetupForm(),
                authState = SetupAuthState.Idle,
                tabletSelectState = TabletSelectState(),
                bootstrapPreviewState = BootstrapPreviewState.Empty,
                appUpdateListState = AppUpdateListState.Loading,
                installingReleaseId = null,
                installProgress = null,
                installMessage = "",
                error = "",
            )
        }
    }
}
