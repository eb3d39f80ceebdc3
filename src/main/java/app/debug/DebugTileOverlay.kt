/*
 * Draws debug tiles on demand. Each getTile call renders a 256-pixel bitmap with a red border and
 * the tile's x, y and zoom, and answers it as PNG bytes. The wrapper's visibility, the
 * invisible-load flag and dispose decide whether a tile is drawn at all. When no tile is drawn,
 * the answer is an empty array; on a failure the answer is also an empty array, after onError is
 * told.
 */
package app.debug

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.radar2.TileOverlayWrapper
import app.tiles.TileProvider
import java.io.ByteArrayOutputStream

/**
 * A tile layer for debugging the radar: each tile shows its border and its x, y and zoom.
 */
class DebugTileOverlay : TileProvider {
    private var invisibleTileLoadAllowed = false
    private var onError: ((Throwable) -> Unit)? = null
    private var wrapper: TileOverlayWrapper? = null
    private var disposed = false

    fun setInvisibleTileLoadAllowed(allowed: Boolean) {
        invisibleTileLoadAllowed = allowed
    }

    fun setOnError(listener: ((Throwable) -> Unit)?) {
        onError = listener
    }

    fun setWrapper(wrapper: TileOverlayWrapper?) {
        this.wrapper = wrapper
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
        if (disposed) return ByteArray(0)
        // A hidden overlay gets empty tiles unless invisible loads are allowed; with no wrapper
        // set, tiles are drawn.
        if (wrapper?.isVisible == false && !invisibleTileLoadAllowed) return ByteArray(0)
        return try {
            val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                color = Color.RED
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            // Inset by one pixel so that the 2-pixel stroke stays inside the 256 square.
            canvas.drawRect(1f, 1f, SIZE - 1f, SIZE - 1f, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = 24f
            canvas.drawText("$x, $y, $zoom", 8f, 32f, paint)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        } catch (e: Exception) {
            onError?.invoke(e)
            ByteArray(0)
        }
    }

    override fun dispose() {
        disposed = true
    }

    companion object {
        private const val SIZE = 256
    }
}
