/*
 * Abstracts how the tablet config is persisted, so the session only loads and saves it.
 */
package `fun`.willow.twofish.player

interface PlayerConfigStore {
    fun load(): TabletConfig
    fun save(config: TabletConfig)
}
