package app.radar.tile

import app.radar2.TileParams

/**
 * Told when a tile starts loading (is asked from the server) and when a tile's data is ready.
 */
interface TileListener {
    fun onLoadStart(params: TileParams)

    fun onLoaded(tileData: TileData)

    fun onTileReady(tile: TileData) = onLoaded(tile)

    fun onTileRequested(params: TileParams) = onLoadStart(params)
}
