package stick

object StickUtil {
    /** The push on a stick for a wind speed in m/s: the square of the speed, scaled. */
    @JvmStatic
    fun windToStrength(windSpeed: Float, scale: Float): Float = windSpeed * kotlin.math.abs(windSpeed) * scale
}
