package `fun`.willow.twofish.player

/**
 * Internal, so the runtime layout can keep which overlay is open.
 */
internal enum class PlayerOverlay {
    Library,
    Activities,
    Chat,
}
