/*
 * Crops the source bitmap to a centered square, then paints that square onto a new bitmap as an
 * anti-aliased circle. It does this through a BitmapShader, and both the source and the
 * intermediate square are recycled.
 */
package app.imagetransform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

class CircleCropTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        // Offsets center the square. For example, a 300x200 source gives size 200, x 50 and y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers it all, so the source is
        // recycled only when a new bitmap came back.
        if (squared != source) {
            source.recycle()
        }
        val bitmap = Bitmap.createBitmap(size, size, squared.config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squared.recycle()
        return bitmap
    }

    /**
     * Picasso uses this constant key in its cache key, so every instance shares cached results.
     */
    override fun key(): String {
        return "circle"
    }
}
