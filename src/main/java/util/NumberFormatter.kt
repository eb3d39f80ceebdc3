package util

import java.util.Locale

object NumberFormatter {
    /**
     * The value with the given number of decimals, e.g. format(2.345f, 1) gives "2.3".
     */
    @JvmStatic
    fun format(value: Float, precision: Int): String {
        return String.format(Locale.US, "%.${precision}f", value)
    }
}
