package app.util2

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs

/**
 * Numeric helpers for linear mapping between ranges, float comparison and angles.
 */
object AngleUtils {
    private const val EPSILON = 1e-6f

    /**
     * Maps x from [x0, x1] onto [y0, y1] linearly, clamped to the ends of the target range; a
     * reversed source range (x0 > x1) works the same way.
     */
    @JvmStatic
    fun interpolate(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float {
        if (x0 == x1) return if (x < x0) y0 else y1
        val t = ((x - x0) / (x1 - x0)).coerceIn(0f, 1f)
        return y0 + (y1 - y0) * t
    }

    @JvmStatic
    fun mapClamped(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = interpolate(x, x0, x1, y0, y1)

    @JvmStatic
    fun mapRange(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = interpolate(x, x0, x1, y0, y1)

    @JvmStatic
    fun map(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = interpolate(x, x0, x1, y0, y1)

    /**
     * Trapezoid profile: low outside [a, d], rising to high over [a, b], high over [b, c], falling
     * back to low over [c, d].
     */
    @JvmStatic
    fun trapezoid(x: Float, a: Float, b: Float, c: Float, d: Float, low: Float, high: Float): Float {
        if (x <= b) return interpolate(x, a, b, low, high)
        if (x <= c) return high
        return interpolate(x, c, d, high, low)
    }

    @JvmStatic
    fun interpolateTrapezoid(x: Float, a: Float, b: Float, c: Float, d: Float, low: Float, high: Float): Float =
        trapezoid(x, a, b, c, d, low, high)

    /**
     * Equal within a small tolerance; two NaN values count as equal, so a NaN setting is not
     * applied twice.
     */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean {
        if (a.isNaN() || b.isNaN()) return a.isNaN() && b.isNaN()
        return a == b || abs(a - b) < EPSILON
    }

    @JvmStatic
    fun isNearlyEqual(a: Float, b: Float): Boolean = isEqual(a, b)

    @JvmStatic
    fun isSameAngle(a: Float, b: Float): Boolean = isEqual(a, b)

    /**
     * Fraction of x, truncated toward zero (negative for negative x).
     */
    @JvmStatic
    fun getFraction(x: Float): Float = x - x.toInt()

    @JvmStatic
    fun toRadians(deg: Double): Double = deg * PI / 180

    @JvmStatic
    fun format(value: Float, digits: Int): String = String.format(Locale.US, "%.${digits}f", value)

    /**
     * Whether a turn from `from` to `to` (radians in [0, 2π)) passes `angle` strictly, turning
     * toward smaller angles when backward is true; the turn is shorter than a full circle.
     */
    @JvmStatic
    fun crossesAngle(from: Float, to: Float, angle: Float, backward: Boolean): Boolean {
        val full = (2 * PI).toFloat()
        val span = if (backward) from - to else to - from
        val offset = if (backward) from - angle else angle - from
        val d = ((span % full) + full) % full
        val a = ((offset % full) + full) % full
        return a > 0f && a < d
    }
}
