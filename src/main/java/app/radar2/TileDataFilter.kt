/*
 * Cache filter that keeps only tile data that is not empty.
 */
package app.radar2

import app.radar.tile.TileCache
import app.radar.tile.TileData

class TileDataFilter internal constructor() : TileCache.Filter {
    override fun accept(tileData: TileData) = !tileData.isEmpty
}
