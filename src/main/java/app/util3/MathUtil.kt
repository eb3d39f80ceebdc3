package app.util3

object MathUtil {
    @JvmStatic
    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    /** The largest power of two not above n (1 for n below 2). */
    @JvmStatic
    fun floorPowerOfTwo(n: Int): Int = if (n < 2) 1 else Integer.highestOneBit(n)
}
