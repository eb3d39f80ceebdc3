package app.radar.tile

import app.radar2.TileParams

/**
 * Told when a tile is asked from the server and when a tile's data is ready.
 */
interface TileListener {
    fun onTileReady(tile: TileData)

    fun onTileRequested(params: TileParams)
}
