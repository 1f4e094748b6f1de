/*
 * A sealed app event: the hidden setup trigger, or a wrapped setup or update event.
 */
package `fun`.willow.twofish.player

sealed interface PlayerAppEvent {
    data object HiddenSetupEntry : PlayerAppEvent
    data class Setup(val event: SetupEvent) : PlayerAppEvent
    data class Update(val event: AppUpdateEvent) : PlayerAppEvent
}
