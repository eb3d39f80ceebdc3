package app.ranges

object ClampUtils {
    /**
     * The value limited to 0..max.
     */
    @JvmStatic
    fun clampTo(max: Int, value: Int): Int = value.coerceIn(0, max)
}
