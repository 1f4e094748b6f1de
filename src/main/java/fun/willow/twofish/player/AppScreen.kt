/*
 * Closed set of top-level screens: setup, ready and update.
 */
package `fun`.willow.twofish.player

sealed interface AppScreen {
    data object Setup : AppScreen
    data object Ready : AppScreen
    data object Update : AppScreen
}
