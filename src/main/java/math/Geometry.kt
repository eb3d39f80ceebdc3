package math

import kotlin.math.sqrt

/** Small size and distance helpers. */
object Geometry {
    fun min(a: Float, b: Float): Float = if (a < b) a else b

    fun max(a: Float, b: Float): Float = if (a > b) a else b

    /** value, but no more than limit. */
    fun limit(value: Float, limit: Float): Float = min(value, limit)

    /** A size grown to at least minSize, e.g. for a hit area that a finger can reach. */
    fun fitSize(size: Float, minSize: Float): Float = max(size, minSize)

    fun diagonal(width: Float, height: Float): Float = sqrt(width * width + height * height)

    /** The image size in pixels that the screen shows at full detail: its longer side. */
    fun getSampleScale(screenWidth: Int, screenHeight: Int): Float = kotlin.math.max(screenWidth, screenHeight).toFloat()
}
