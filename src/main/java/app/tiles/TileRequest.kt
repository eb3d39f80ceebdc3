package app.tiles

import app.radar2.TileParams

/**
 * One tile's download: run() fetches it; success tells whether data came, which may be empty
 * when the server refused the tile.
 */
class TileRequest(val params: TileParams, private val fetch: (TileParams) -> ByteArray?) {
    @Volatile
    var success = false
        private set

    @Volatile
    var data: ByteArray? = null
        private set

    fun run() {
        val bytes = fetch(params)
        data = bytes
        success = bytes != null
    }
}
