/*
 * Converts Android bitmaps into pixel buffers for textures: either a four-byte-per-pixel RGBA
 * buffer with an optional colour tint, or a one-byte-per-pixel grayscale buffer taken from the
 * alpha or red channel. Every path first copies the bitmap's ARGB ints row by row into an
 * IntArray, then rewrites or narrows that data. The result is wrapped together with the bitmap's
 * width and height.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import app.bitmap.BaseBitmap
import app.bitmap.ByteBufferBitmap
import app.bitmap.IntBufferBitmap
import app.core2.logInfo
import app.core2.reportAssert

object TextureUtil {

    /**
     * Channel ids accepted by createGrayscaleTexture; any other id makes it throw.
     */
    var ALPHA_CHANNEL = 1
        private set
    var RED_CHANNEL = 2
        private set

    /**
     * ARGB pixels to RGBA bytes for GL (an int 0xAABBGGRR, little-endian), each colour multiplied
     * by the tint's (0xffffff keeps them).
     */
    fun convert_argb_to_rgba(pixels: IntArray, id: Int) {
        val tr = id shr 16 and 0xff
        val tg = id shr 8 and 0xff
        val tb = id and 0xff
        for (i in pixels.indices) {
            val p = pixels[i]
            val r = (p shr 16 and 0xff) * tr / 255
            val g = (p shr 8 and 0xff) * tg / 255
            val b = (p and 0xff) * tb / 255
            // Alpha stays in the top byte while red and blue swap places. For example, 0xFF102030
            // with tint 0xffffff becomes 0xFF302010, and with tint 0x808080 a red of 255 becomes
            // 255*128/255 = 128.
            pixels[i] = (p and -0x1000000) or (b shl 16) or (g shl 8) or r
        }
    }

    fun get_alpha_channel(pixels: IntArray, bytes: ByteArray) {
        // bytes must hold at least pixels.size entries; ushr keeps the alpha byte without sign
        // extension.
        for (i in pixels.indices) bytes[i] = (pixels[i] ushr 24).toByte()
    }

    fun get_red_channel(pixels: IntArray, bytes: ByteArray) {
        // toByte keeps only the low eight bits, so shifting by 16 leaves exactly the red byte.
        for (i in pixels.indices) bytes[i] = (pixels[i] shr 16).toByte()
    }

    @JvmStatic
    fun createRgbaTexture(bitmap: Bitmap, name: String, id: Int): IntBufferBitmap {
        val pixels = readArgbPixels(bitmap)
        // Only the conversion is timed. A run over half a second is logged and reported with its
        // whole seconds, e.g. 1.7 s is reported as "1.0".
        val startTime = System.currentTimeMillis()
        convert_argb_to_rgba(pixels, id)
        val dt = (System.currentTimeMillis() - startTime) / 1000F
        if (dt > 0.5) {
            logInfo("convertARGB_8888toRGBA_8888(), width=${bitmap.width}, height=${bitmap.height}, " + dt + "s")
            reportAssert("argb-rgba pause", "" + Math.floor(dt.toDouble()))
        }

        return IntBufferBitmap.wrap(pixels, bitmap.width, bitmap.height, name)
    }

    fun createGrayscaleTexture(bitmap: Bitmap, id: Int, debug_title: String?): ByteBufferBitmap {
        val buf: ByteArray = when (id) {
            ALPHA_CHANNEL -> {
                extractAlphaChannel(bitmap)
            }
            RED_CHANNEL -> {
                extractRedChannel(bitmap)
            }
            else -> {
                throw RuntimeException("Unexpected channel id=$id")
            }
        }

        return ByteBufferBitmap.wrap(buf, bitmap.width, bitmap.height, BaseBitmap.PixelFormat.GRAYSCALE, debug_title)

    }

    /**
     * getPixels with stride w fills the array row-major, one int per pixel, so a pixel's index is
     * y * w + x.
     */
    fun readArgbPixels(bitmap: Bitmap): IntArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w*h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return pixels
    }

    fun extractAlphaChannel(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w*h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = ByteArray(pixels.size)
        get_alpha_channel(pixels, out)
        return out
    }

    fun extractRedChannel(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w*h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = ByteArray(pixels.size)
        get_red_channel(pixels, out)
        return out
    }


}
