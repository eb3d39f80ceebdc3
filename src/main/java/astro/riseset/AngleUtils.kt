/*
 * Static angle helpers: degree and radian conversion, a test for azimuth below 180, and a
 * fractional part that keeps the sign of x, so -1.25 gives -0.25.
 */
package astro.riseset

import kotlin.math.PI

object AngleUtils {
    @JvmStatic
    fun isEasternHalf(pos: HorizontalCoordinates):Boolean {
        return pos.azAngle < 180
    }

    @JvmStatic
    fun toDegrees(rad: Double): Double {
        return rad * 180 / PI
    }

    @JvmStatic
    fun toRadians(deg: Double): Double {
        return deg * PI / 180
    }

    fun fractionalPart(x: Double): Double {
        return x - x.toInt()
    }
}
