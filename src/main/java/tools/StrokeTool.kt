package tools

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * A brush stroke over the photo: each touch point is mapped from the screen into the photo and
 * the stroke is painted into the draw cache, or erased from it.
 */
class StrokeTool {
    private var erasing = false
    private var offsetX = 0f
    private var offsetY = 0f
    private var rtl = false
    private var invertedMatrix = Matrix()
    private var drawCache: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    private var radius = 0f
    private var size = 1
    private var width = 1
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private val screenPath = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
    }

    fun setErasing(b: Boolean) {
        erasing = b
        paint.xfermode = if (b) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    fun setRtl(b: Boolean) {
        rtl = b
    }

    fun setInvertedMatrix(m: Matrix) {
        invertedMatrix = m
    }

    fun setDrawCache(bitmap: Bitmap?) {
        drawCache = bitmap
        cacheCanvas = bitmap?.let { Canvas(it) }
    }

    fun setRadius(r: Float) {
        radius = r
    }

    fun setSize(s: Int) {
        size = s
    }

    fun setWidth(w: Int) {
        width = w
    }

    /**
     * Adds a touch point in screen coordinates and paints the segment from the previous one.
     */
    fun addPoint(x: Float, y: Float) {
        val screen = floatArrayOf(x - offsetX, y - offsetY)
        val photo = screen.copyOf()
        invertedMatrix.mapPoints(photo)
        if (lastX.isNaN()) {
            screenPath.moveTo(x, y)
        } else {
            screenPath.lineTo(x, y)
            paint.strokeWidth = (width * size).toFloat().coerceAtLeast(1f)
            cacheCanvas?.drawLine(lastX, lastY, photo[0], photo[1], paint)
        }
        lastX = photo[0]
        lastY = photo[1]
    }

    /**
     * Draws the stroke so far and the brush circle at its end, in screen coordinates.
     */
    fun draw(canvas: Canvas) {
        if (lastX.isNaN()) return
        cursorPaint.strokeWidth = size.toFloat()
        canvas.drawPath(screenPath, cursorPaint)
        val end = floatArrayOf(lastX, lastY)
        val forward = Matrix()
        invertedMatrix.invert(forward)
        forward.mapPoints(end)
        canvas.drawCircle(end[0] + offsetX, end[1] + offsetY, radius * size, cursorPaint)
    }

    fun release() {
        drawCache = null
        cacheCanvas = null
        screenPath.reset()
        lastX = Float.NaN
        lastY = Float.NaN
    }
}
