/*
 * Lists the user actions on the setup screen as one sealed type. Text edits carry the new field
 * value, a tablet choice carries its TabletOption, and every other action is a signal with no
 * data.
 */
package `fun`.willow.twofish.player

sealed interface SetupEvent {
    data class ApiBaseChanged(val value: String) : SetupEvent
    data class AdminPhoneChanged(val value: String) : SetupEvent
    data class PasswordChanged(val value: String) : SetupEvent
    data object LoginClicked : SetupEvent
    data class TabletQueryChanged(val value: String) : SetupEvent
    data class TabletChosen(val option: TabletOption) : SetupEvent
    data object OpenTabletSelect : SetupEvent
    data object DismissTabletSelect : SetupEvent
    data object LoadMoreTablets : SetupEvent
    data object ConfirmClicked : SetupEvent
    data object OpenUpdatePage : SetupEvent
}
