package app.util3

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blurs the sky mask's edge for the photo editor's preview: the mask is scaled down by scale,
 * box-blurred by radius pixels there, and scaled back to its size.
 */
class BlurHelper(context: Context?) {
    private var released = false

    fun blurScaled(mask: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (released) return null
        val s = if (scale > 0f && scale <= 1f) scale else 1f
        val w = max(1, (mask.width * s).roundToInt())
        val h = max(1, (mask.height * s).roundToInt())
        val small = Bitmap.createScaledBitmap(mask, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        if (small != mask) small.recycle()
        val r = max(1, radius.roundToInt())
        blurAlpha(pixels, w, h, r, true)
        blurAlpha(pixels, w, h, r, false)
        val blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        if (w == mask.width && h == mask.height) return blurred
        val result = Bitmap.createScaledBitmap(blurred, mask.width, mask.height, true)
        blurred.recycle()
        return result
    }

    /** One pass of a box blur of the alpha channel, along rows or along columns. */
    private fun blurAlpha(pixels: IntArray, w: Int, h: Int, r: Int, rows: Boolean) {
        val lines = if (rows) h else w
        val length = if (rows) w else h
        val alpha = IntArray(length)
        for (line in 0 until lines) {
            for (i in 0 until length) alpha[i] = pixels[index(line, i, w, rows)] ushr 24
            var sum = 0
            for (i in -r..r) sum += alpha[i.coerceIn(0, length - 1)]
            for (i in 0 until length) {
                val p = index(line, i, w, rows)
                pixels[p] = (pixels[p] and 0xffffff) or ((sum / (2 * r + 1)) shl 24)
                sum += alpha[(i + r + 1).coerceAtMost(length - 1)] - alpha[(i - r).coerceAtLeast(0)]
            }
        }
    }

    private fun index(line: Int, i: Int, w: Int, rows: Boolean) = if (rows) line * w + i else i * w + line

    fun release() {
        released = true
    }
}
