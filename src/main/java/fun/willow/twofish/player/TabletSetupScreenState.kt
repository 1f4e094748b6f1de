/*
 * Immutable snapshot of what the tablet setup screen shows: auth, preview, tablet selection, form
 * and error text.
 */
package `fun`.willow.twofish.player

data class TabletSetupScreenState(
    val authState: SetupAuthState,
    val bootstrapPreviewState: BootstrapPreviewState,
    val error: String,
    val form: TabletSetupForm,
    val tabletSelectState: TabletSelectState,
)
