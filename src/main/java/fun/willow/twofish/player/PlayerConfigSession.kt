/*
 * Keeps an in-memory copy of the tablet config, loaded once from the store and replaced on each
 * save.
 */
package `fun`.willow.twofish.player

class PlayerConfigSession(
    private val configStore: PlayerConfigStore,
) {
    var current: TabletConfig = configStore.load()
        private set

    fun save(config: TabletConfig) {
        // The store is written first, so if saving throws, current keeps the old config.
        configStore.save(config)
        current = config
    }
}
