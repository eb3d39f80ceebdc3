package app.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.radar.tile.TileData
import java.io.ByteArrayOutputStream

/**
 * Makes tile images (PNG bytes, TILE_SIZE pixels square) from other tiles, pixel by pixel.
 */
object TileImages {
    private const val TILE_SIZE = 256

    /**
     * One tile from the square of tiles of a bigger zoom that cover it, each shrunk into its place.
     */
    fun stitchTiles(tiles: List<TileData>): ByteArray {
        val out = IntArray(TILE_SIZE * TILE_SIZE)
        if (tiles.isNotEmpty()) {
            val minX = tiles.minOf { it.params.x }
            val minY = tiles.minOf { it.params.y }
            val count = tiles.maxOf { it.params.x } - minX + 1
            val size = TILE_SIZE / count
            for (tile in tiles) {
                val bitmap = decode(tile.data) ?: continue
                val pixels = pixelsOf(bitmap)
                val left = (tile.params.x - minX) * size
                val top = (tile.params.y - minY) * size
                for (y in 0 until size) {
                    for (x in 0 until size) {
                        out[(top + y) * TILE_SIZE + left + x] =
                            pixels[(y * bitmap.height / size) * bitmap.width + x * bitmap.width / size]
                    }
                }
            }
        }
        return encode(out)
    }

    /**
     * The square of tileSize (source) pixels at column offsetX and row offsetY of the image,
     * enlarged to a whole tile.
     */
    fun cropTile(data: ByteArray, offsetX: Int, offsetY: Int, tileSize: Int): ByteArray {
        val out = IntArray(TILE_SIZE * TILE_SIZE)
        val source = decode(data)
        if (source != null) {
            val pixels = pixelsOf(source)
            val left = offsetX * tileSize
            val top = offsetY * tileSize
            for (y in 0 until TILE_SIZE) {
                for (x in 0 until TILE_SIZE) {
                    out[y * TILE_SIZE + x] = pixels[(top + y * tileSize / TILE_SIZE) * source.width + left + x * tileSize / TILE_SIZE]
                }
            }
        }
        return encode(out)
    }

    private fun decode(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)

    private fun pixelsOf(bitmap: Bitmap): IntArray =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    private fun encode(pixels: IntArray): ByteArray {
        val bitmap = Bitmap.createBitmap(pixels, TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
