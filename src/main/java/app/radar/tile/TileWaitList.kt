package app.radar.tile

import app.radar2.TileParams

/**
 * Tiles waiting for another tile: for each awaited tile, the tiles that wait for it.
 */
class TileWaitList {
    private val waiting = LinkedHashMap<TileParams, MutableList<TileParams>>()

    @Synchronized
    fun add(awaited: TileParams, waiter: TileParams) {
        val list = waiting.getOrPut(awaited) { ArrayList() }
        if (!list.contains(waiter)) list.add(waiter)
    }

    @Synchronized
    fun childrenOf(awaited: TileParams): List<TileParams>? = waiting[awaited]?.let { ArrayList(it) }

    /**
     * The tile that the given one is among the waiters of.
     */
    @Synchronized
    fun parentOf(waiter: TileParams): TileParams? = waiting.entries.firstOrNull { it.value.contains(waiter) }?.key

    @Synchronized
    fun remove(awaited: TileParams) {
        waiting.remove(awaited)
    }
}
