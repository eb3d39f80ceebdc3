package app.util

object FloatConverter {
    /**
     * Truncates toward zero, as a float to int conversion does.
     */
    @JvmStatic
    fun toInt(x: Float): Int = x.toInt()
}
