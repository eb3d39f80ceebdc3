/*
 * Draws one character at a time with an Android TextPaint into its own ARGB bitmap, padded around
 * the character's ink bounds. It then takes an atlas slot from the FontManager and schedules the
 * pixel upload as a post-render task. The returned GlyphBitmap carries the advance, the offset
 * from pen position to bitmap corner and a SubTexture for the slot. One Canvas and the one-element
 * buffers are reused on every call.
 */
package text2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLUtils
import android.text.TextPaint
import app.core2.Config
import app.core2.CrashReporter
import display.Display
import font.GlyphBitmap
import font.TextureFontManager
import kotlin.math.ceil
import kotlin.math.roundToInt
import app.render.GL
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureScale

class GlyphRasterizer(
    private val fontManager: FontManager,
    style: FontStyle
) {

    val textPaint = TextPaint()
    val paint = Paint()
    val canvas = Canvas()
    private val bounds = Rect()
    private val charBuffer = CharArray(1)
    private val widthBuffer = FloatArray(1)
    /**
     * Set after the first GL error is reported, so the crash reporter gets at most one report per
     * rasterizer.
     */
    private var busy = false

    init {
        textPaint.typeface = Typeface.create(style.fontName, Typeface.NORMAL)
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = style.size.toFloat()
        paint.color = Color.TRANSPARENT
        paint.style = Paint.Style.FILL
    }

    val ascent get() = textPaint.fontMetricsInt.ascent

    val descent get() = textPaint.fontMetricsInt.descent


    /**
     * Needs the manager to be a TextureFontManager and the texture to be registered with its
     * sprite batch, or it throws. The copy runs later, after rendering, and is skipped if the
     * texture was disposed or the bitmap is already gone. Afterwards the bitmap is recycled and
     * dropped, so each GlyphBitmap is uploaded once.
     */
    private fun uploadBitmap(texture: Texture, x: Int, y: Int, glyphBitmap: GlyphBitmap) {
        val renderer = (fontManager as TextureFontManager).renderer
        if (!renderer.spriteBatch.textures.contains(texture)) throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}")
        renderer.addPostRenderTask {
            if (Config.debugMode) GL.log("before texSubImage2D()")
            if (texture.isDisposed) return@addPostRenderTask
            val bitmap = glyphBitmap.bitmap ?: return@addPostRenderTask
            texture.bind(0)

            // target, level of detail (0 = base level), x and y texel offsets within the texture,
            // source bitmap, format and data type of the pixel data

            GLUtils.texSubImage2D(GL.textureTarget(), 0, x, y, bitmap, GL.pixelFormat(), GL.pixelType())
            if (Config.debugMode) {
                GL.log("glTexSubImage2D, x=$x, y=$y, bitmap.width=${bitmap.width}, bitmap.height=${bitmap.height}, baseTexture.width=${texture.width}, baseTexture.height=${texture.height}")
                val error = GL.getError()
                if (error != GL.noError && !busy) {
                    CrashReporter.logException(IllegalStateException("glTexSubImage2D, GLES20 error=$error"))
                    busy = true
                }
            }
            bitmap.recycle()
            glyphBitmap.bitmap = null
        }
    }


    fun rasterizeChar(c: Char): GlyphMetrics {

        charBuffer[0] = c
        textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)

        textPaint.getTextBounds(charBuffer, 0, 1, bounds)

        val posX = bounds.left
        val posY = bounds.top

        var bitmapWidth: Int
        var bitmapHeight: Int

        var width = bounds.width()
        var height = bounds.height()

        var advance = widthBuffer[0]
        // A zero advance becomes 1 so that a blank glyph still gets a non-empty bitmap.
        if (advance == 0f) advance = 1f

        var spacieLike = false

        // Whitespace and characters with no ink get a blank square bitmap sized by the advance,
        // keep the default offsets and draw nothing.
        if (Character.isWhitespace(c.code) || width == 0 || height == 0) {
            spacieLike = true
        }

        val pad = (TextureScale.scaled(Display.scaleFactor()) + 2).toInt()

        if (spacieLike) {
            // Example: an advance of 4.3 gives a 5 by 5 bitmap.
            bitmapWidth = ceil(advance.toDouble()).toFloat().roundToInt()
            bitmapHeight = ceil(advance.toDouble()).toFloat().roundToInt()
        } else {
            // Example: bounds with left 1 and top -10, 8 wide and 10 tall, with pad 3, give a 14
            // by 16 bitmap and offsets -2 and -13.
            bitmapWidth =  width + 2*pad
            bitmapHeight = height + 2*pad

            // bitmap width and height must be > 0
            if (width <= 0 || height <= 0) {
                throw RuntimeException("letterW=$width, letterH=$height, text=${String(charBuffer)}" +
                        " bitmap width and height must be > 0")
            }
        }

        val glyphBitmap = GlyphBitmap(
            Bitmap.createBitmap(
                bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888
            )
        )


        glyphBitmap.advance = advance

        if (!spacieLike) {
            glyphBitmap.offsetX = posX - pad
            glyphBitmap.offsetY = posY - pad
        }

        canvas.setBitmap(glyphBitmap.bitmap)
        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), paint)

        if (!spacieLike) {
            // The baseline is placed at (pad - left, pad - top), so the ink starts pad pixels in
            // from each edge. With the numbers above, the baseline sits at x 2 and y 13.
            canvas.drawText(charBuffer, 0, 1, (pad - posX).toFloat(), (pad - posY).toFloat(), textPaint)
        }

        glyphBitmap.subTexture = createTextureRegion(glyphBitmap)

        return glyphBitmap
    }


    /**
     * The slot covers the whole padded bitmap. The glyph must still hold its bitmap, which the
     * scheduled upload later clears.
     */
    fun createTextureRegion(charItem: GlyphMetrics): SubTexture {
        val glyphBitmap = charItem as GlyphBitmap
        val bitmap = checkNotNull(glyphBitmap.bitmap)
        val size = Point2(bitmap.width.toFloat(), bitmap.height.toFloat())
        val slot = fontManager.allocateSlot(size)
        val texture = fontManager.texture
        uploadBitmap(texture, slot.x.toInt(), slot.y.toInt(), glyphBitmap)
        texture.markDirty()
        return SubTexture(
            fontManager.texture,
            Rectangle(slot.x, slot.y, bitmap.width.toFloat(), bitmap.height.toFloat())
        )
    }


}
