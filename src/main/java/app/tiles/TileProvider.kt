package app.tiles

/**
 * Gives the image (PNG bytes) of a map tile.
 */
interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?

    fun dispose()
}
