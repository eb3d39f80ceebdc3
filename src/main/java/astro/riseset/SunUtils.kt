package astro.riseset

object SunUtils {
    /** True while the sun is in the eastern half of the sky (azimuth below 180 degrees). */
    @JvmStatic
    fun isEasternHalf(sun: HorizontalCoordinates): Boolean = sun.azimuth < 180.0
}
