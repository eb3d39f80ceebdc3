package app.state4

import app.radar2.TileParams
import app.tiles.TileRequest
import cytenex.RadarTileLoader

/**
 * Makes the download of a radar tile from the radar tile server: the tile's place and zoom, its
 * layer and its time.
 */
class ForecaRequestFactory(private val loader: RadarTileLoader) {
    fun createRequest(params: TileParams): TileRequest = TileRequest(params) {
        loader.fetchTile(it.x, it.y, it.zoom, it.api.index, it.timeMoment.millis)
    }
}
