package app.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.radar.tile.TileData
import java.io.ByteArrayOutputStream

/**
 * Makes tile images (PNG bytes, TILE_SIZE pixels square) from other tiles.
 */
object TileImages {
    private const val TILE_SIZE = 256

    /**
     * One tile from the square of tiles of the next zooms that cover it, each drawn at its place.
     */
    fun stitchTiles(tiles: List<TileData>): ByteArray {
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        if (tiles.isEmpty()) return encode(result)
        val minX = tiles.minOf { it.params.x }
        val minY = tiles.minOf { it.params.y }
        val count = tiles.maxOf { it.params.x } - minX + 1
        val size = TILE_SIZE / count
        val canvas = Canvas(result)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (tile in tiles) {
            val bitmap = decode(tile.data) ?: continue
            val left = (tile.params.x - minX) * size
            val top = (tile.params.y - minY) * size
            canvas.drawBitmap(bitmap, null, Rect(left, top, left + size, top + size), paint)
        }
        return encode(result)
    }

    /**
     * The square of tileSize pixels at column offsetX and row offsetY of the image, scaled up to a
     * whole tile.
     */
    fun cropTile(data: ByteArray, offsetX: Int, offsetY: Int, tileSize: Int): ByteArray {
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val source = decode(data) ?: return encode(result)
        val left = offsetX * tileSize
        val top = offsetY * tileSize
        Canvas(result).drawBitmap(
            source,
            Rect(left, top, left + tileSize, top + tileSize),
            Rect(0, 0, TILE_SIZE, TILE_SIZE),
            Paint(Paint.FILTER_BITMAP_FLAG)
        )
        return encode(result)
    }

    private fun decode(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)

    private fun encode(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
