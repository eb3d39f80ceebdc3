/*
 * Picks a magnitude bucket for a count and formats the count within it. Enum order matters,
 * because fromValue returns the first constant whose divisor does not exceed the value.
 */
package app.core2

import java.math.RoundingMode
import java.text.DecimalFormat

enum class CountScale(divisor: Int, private val formatter: DecimalFormat?) {
    MLRDS(1000000000, null),
    MILLIONS(1000000, DecimalFormat("#.##M")),
    THOUSANDS(1000, DecimalFormat("#.#k")),
    SMALL(0, null);

    val divisor: Long = divisor.toLong()

    init {
        if (formatter != null) {
            // FLOOR truncates, so 1999 prints as 1.9k, not 2k.
            formatter.roundingMode = RoundingMode.FLOOR
        }
    }

    fun format(value: Long): String {
        if (this == SMALL) {
            return String.format("%d", value)
        }
        if (this == MLRDS) {
            // Any value of a billion or more prints as the infinity sign.
            return String.format("\u221E")
        }
        val scaledValue = value.toDouble() / divisor
        return formatter?.format(scaledValue) ?: value.toString()
    }

    companion object {
        fun fromValue(value: Long): CountScale {
            for (scale in values()) {
                // SMALL has divisor 0, so values 0 to 999 reach it here; negative values fall
                // through to the return below.
                if (scale.divisor <= value) return scale
            }
            return SMALL
        }
    }
}
