// Stand-in for jp.wasabeef:picasso-transformations' RoundedCornersTransformation, which no
// registry here serves: rounds the chosen corners of a Picasso image.
package jp.wasabeef.picasso.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedCornersTransformation(
    private val radius: Int,
    private val margin: Int,
    private val cornerType: CornerType
) : Transformation {

    /**
     * Only ALL and LEFT exist here, while the library's CornerType also names single corners, the
     * other sides and the diagonals.
     */
    enum class CornerType {
        ALL, LEFT
    }

    override fun transform(source: Bitmap): Bitmap {
        val w = source.width.toFloat()
        val h = source.height.toFloat()
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val canvas = Canvas(result)
        val m = margin.toFloat()
        val r = radius.toFloat()
        canvas.drawRoundRect(RectF(m, m, w - m, h - m), r, r, paint)
        if (cornerType == CornerType.LEFT) {
            // The right side keeps square corners.
            canvas.drawRect(RectF(w / 2, m, w - m, h - m), paint)
        }
        source.recycle()
        return result
    }

    override fun key(): String = "RoundedTransformation(radius=$radius, margin=$margin, cornerType=$cornerType)"
}
