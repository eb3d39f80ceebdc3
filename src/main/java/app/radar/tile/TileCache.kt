package app.radar.tile

import app.radar2.TileParams

/**
 * Keeps radar tiles by their params (place, zoom and time).
 */
interface TileCache {
    /**
     * Tells which tiles a cache may keep.
     */
    fun interface Filter {
        fun accept(tileData: TileData): Boolean
    }

    fun get(params: TileParams): TileData?

    fun put(tile: TileData)

    fun remove(params: TileParams)
}
