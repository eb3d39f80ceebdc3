package app.radar.tile

import app.radar2.TileParams

/**
 * Makes a tile of one zoom from a tile of a smaller zoom that covers it.
 */
interface TileGenerator {
    fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData?

    /**
     * The params of the tile at newZoom (smaller) that covers the given one.
     */
    fun getParentParams(params: TileParams, newZoom: Int): TileParams
}
