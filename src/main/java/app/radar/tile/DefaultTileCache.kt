/*
 * Keeps tiles in one shared map keyed by params; each method synchronizes on the object, so
 * threads share one cache.
 */
package app.radar.tile

import app.radar2.TileParams

/**
 * The radar tiles kept in memory, the least recently used dropped past MAX_COUNT.
 */
object DefaultTileCache : TileCache {
    private const val MAX_COUNT = 512

    /**
     * Access order: get and put move a tile last, so the put making size 513 drops the least
     * recently used.
     */
    private val tiles = object : LinkedHashMap<TileParams, TileData>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TileParams, TileData>?): Boolean = size > MAX_COUNT
    }

    @Synchronized
    override fun get(params: TileParams): TileData? = tiles[params]

    @Synchronized
    override fun put(tile: TileData) {
        tiles[tile.params] = tile
    }

    @Synchronized
    override fun remove(params: TileParams) {
        tiles.remove(params)
    }

    @Synchronized
    fun removeWhere(predicate: (TileData) -> Boolean) {
        tiles.values.removeAll(predicate)
    }
}
