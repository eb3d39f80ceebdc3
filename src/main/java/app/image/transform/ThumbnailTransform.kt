/*
 * A Picasso transformation that paints the source through a clamped bitmap shader as one rounded
 * rectangle into a new ARGB_8888 bitmap of the same size, then recycles the source.
 */
package app.image.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of a thumbnail by radius pixels, inset by margin pixels.
 */
class ThumbnailTransform(private val radius: Int, private val margin: Int, private val scaleMode: ScaleMode) : Transformation {
    enum class ScaleMode {
        ALL
    }

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // With margin 4 on a 100x80 bitmap the rectangle spans 4..96 by 4..76, and pixels outside
        // it stay transparent.
        val rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects a transformation that returns a new bitmap to recycle the source it was
        // given.
        if (result != source) {
            source.recycle()
        }
        return result
    }

    override fun key(): String = "thumbnail(radius=$radius, margin=$margin, mode=$scaleMode)"
}
