/*
 * Bundles the tablet, room and script records that the ready screen is built from.
 */
package `fun`.willow.twofish.player

data class PlayerBootstrap(
    val tablet: BootstrapTablet,
    val room: BootstrapRoom,
    val script: BootstrapScript,
)
