package `fun`.willow.twofish.player

/**
 * Private, so only code in this file can use it.
 */
private enum class PlayerOverlay {
    Library,
    Activities,
    Chat,
}
