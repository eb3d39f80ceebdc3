package math

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Rounding and formatting helpers for numbers.
 */
object ExpFunctions {
    /**
     * Nearest integer, halves rounded up; NaN gives 0.
     */
    @JvmStatic
    fun roundToInt(x: Float): Int = if (x.isNaN()) 0 else x.roundToInt()

    @JvmStatic
    fun floatToInt(x: Float): Int = roundToInt(x)

    /**
     * Number of items for a (possibly fractional) amount, never negative.
     */
    @JvmStatic
    fun computeCount(x: Float): Int = maxOf(0, roundToInt(x))

    /**
     * The nearest whole value, kept as a float.
     */
    @JvmStatic
    fun fromFloat(x: Float): Float = roundToInt(x).toFloat()

    @JvmStatic
    fun fromDouble(x: Double): Float = fromFloat(x.toFloat())

    @JvmStatic
    fun format(x: Float): String = String.format(Locale.US, "%.2f", x)
}
