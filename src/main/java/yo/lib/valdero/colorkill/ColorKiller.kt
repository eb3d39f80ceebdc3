/*
 * Flood-fills a mask bitmap from a seed pixel. eraseAt walks the 4-connected pixels of the source
 * outward from (x, y) using an explicit stack, and paints each reached pixel that passes isClose
 * with maskColor. It then writes the whole mask back. The source pixels are read once and cached
 * until a new source is set or recycleOverlay clears everything. The result bitmap is read and
 * written with the source's width and height, so it needs at least that size.
 */
package yo.lib.valdero.colorkill

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

/**
 * The magic wand: from a tapped pixel, fills the mask over every connected pixel of the photo
 * whose colour is close to the tapped one.
 */
class ColorKiller(private val maskColor: Int) {
    private var source: Bitmap? = null
    private var result: Bitmap? = null
    private var seedColor = 0
    private var pixels: IntArray? = null

    fun setSourceBitmap(bitmap: Bitmap) {
        source = bitmap
        // Dropping the cache makes the next eraseAt read the new bitmap's pixels.
        pixels = null
    }

    fun setResultBitmap(bitmap: Bitmap) {
        result = bitmap
    }

    /**
     * Pixels within the tolerance of this colour are taken.
     */
    fun setTolerance(color: Int) {
        // This is the colour isClose compares against; the allowed distance is the constant
        // TOLERANCE.
        seedColor = color
    }

    fun eraseAt(x: Int, y: Int) {
        val src = source ?: return
        val dst = result ?: return
        val w = src.width
        val h = src.height
        // A tap outside the source does nothing, so the index arithmetic below stays inside the
        // arrays.
        if (x !in 0 until w || y !in 0 until h) return
        val srcPixels = pixels ?: IntArray(w * h).also {
            src.getPixels(it, 0, w, 0, 0, w, h)
            pixels = it
        }
        val maskPixels = IntArray(w * h)
        dst.getPixels(maskPixels, 0, w, 0, 0, w, h)
        val visited = BooleanArray(w * h)
        val stack = ArrayDeque<Int>()
        stack.addLast(y * w + x)
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            // A pixel is marked visited even when it fails the colour test, so each index is
            // tested at most once, although up to four neighbours may push it.
            if (visited[i]) continue
            visited[i] = true
            // A rejected pixel ends the walk there, because neighbours are only pushed from
            // accepted pixels.
            if (!isClose(srcPixels[i])) continue
            maskPixels[i] = maskColor
            // With w = 10, index 23 is px 3, py 2; the edge checks keep a step from wrapping onto
            // the next row.
            val px = i % w
            val py = i / w
            if (px > 0) stack.addLast(i - 1)
            if (px < w - 1) stack.addLast(i + 1)
            if (py > 0) stack.addLast(i - w)
            if (py < h - 1) stack.addLast(i + w)
        }
        dst.setPixels(maskPixels, 0, w, 0, 0, w, h)
    }

    /**
     * Each channel is compared on its own and alpha is ignored. For example, seed (100,150,200)
     * accepts (124,130,176) but rejects (125,150,200).
     */
    private fun isClose(color: Int): Boolean =
        abs(Color.red(color) - Color.red(seedColor)) <= TOLERANCE &&
            abs(Color.green(color) - Color.green(seedColor)) <= TOLERANCE &&
            abs(Color.blue(color) - Color.blue(seedColor)) <= TOLERANCE

    fun recycleOverlay() {
        pixels = null
        source = null
        result = null
    }

    companion object {
        private const val TOLERANCE = 24
    }
}
