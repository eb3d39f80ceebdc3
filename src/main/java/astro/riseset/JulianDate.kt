/*
 * Splits epoch milliseconds into calendar date and time-of-day fields and turns them into a
 * modified Julian day. That value is cached in ts until setTime or invalidate resets it to NaN.
 * Date fields are read from DateTimeUtil only when the day index changes, while time-of-day fields
 * are recomputed for every new second. The companion's greenwichSiderealTime turns such a day
 * value into a sidereal angle in radians.
 */
package astro.riseset

import app.time.DateTimeUtil
import kotlin.math.floor

class JulianDate(millis: Long) {
    private var year = 0.0
    private var month = 0.0
    /**
     * Public so callers can shift the date by whole days; invalidate must follow, or julianDay
     * keeps returning the cached value.
     */
    var day = 0.0
    /**
     * Index of the day since the epoch
     */
    var dayIndex: Int = 0
        private set
    private var hour = 0.0
    private var minute = 0.0
    private var second = 0.0
    private var cachedWhole = 0L
    private var ts = 0.0

    init {
        if (millis != 0L) {
            setTime(millis)
        }
    }

    // Modified Julian day of the stored date and time
    fun julianDay(): Double {
        if (!ts.isNaN()) return ts
        var y = year
        var m = month
        // January and February are counted as months 13 and 14 of the previous year.
        if (m <= 2) {
            m += 12.0
            y--
        }
        // Example: 2000-01-01 12:00 gives y 1999 and m 13, and 729635 - 679004 + (4 - 19 + 499) +
        // 428 + 1 + 0.5 = 51544.5.
        ts = (365 * y - 679004 + (truncate(y / 400) - truncate(y / 100) + truncate(y / 4))
                + truncate(306001 * (m + 1) / 10000) + day
                + (hour + minute / 60 + second / 3600.0) / 24)
        return ts
    }

    fun setTime(time: Long) {
        val csec = time / 1000
        // A call within the same whole second as the last one changes nothing and keeps the cached
        // day value.
        if (cachedWhole == csec) return
        cachedWhole = csec

        // floorDiv puts negative times on the earlier day, so -1 ms gives day index -1.
        val newIdx = time.floorDiv(MILLISEC_DAY).toInt()
        if (dayIndex != newIdx) {
            dayIndex = newIdx
            year = DateTimeUtil.getYear(time).toDouble()
            month = (DateTimeUtil.getMonth(time) + 1).toDouble()
            day = DateTimeUtil.getDayOfMonth(time).toDouble()
        }

        // The floored remainder keeps the hour, minute and second fields non-negative before 1970.
        val ms = time.mod(MILLISEC_DAY)
        hour = (ms / MILLISEC_HOUR).toDouble()
        // Example: ms 45296000 gives hour 12, minute 34 and second 56.
        val ms2 = (ms - hour * MILLISEC_HOUR).toLong()
        minute = (ms2 / MILLISEC_MIN).toDouble()
        val ms3 = (ms2 - minute * MILLISEC_MIN).toLong()
        second = (ms3 / MILLISEC_SEC).toDouble()
        ts = Double.NaN
    }

    fun invalidate() {
        ts = Double.NaN
    }

    override fun toString(): String {
        val buf = StringBuilder()
        buf.append(year).append("-").append(month).append("-").append(day)
        buf.append(" ").append(hour)
        buf.append(" ")
        if (minute < 10) buf.append("0")
        buf.append(minute)
        return buf.toString()
    }

    companion object {
        /**
         * Rounds toward zero, so -2.7 gives -2.
         */
        fun truncate(d: Double): Double {
            return if (d < 0) Math.ceil(d) else Math.floor(d)
        }

        /**
         * Remainder of val over floor, with the sign of val: 90000 over 86400 gives 3600.
         */
        private fun scaledFraction(`val`: Double, floor: Double): Double {
            val v = `val` / floor
            return floor * (v - truncate(v))
        }

        /**
         * Adds sidereal seconds from the whole-day part and from the scaled fraction of the day,
         * reduces the sum modulo 86400 and converts it to radians.
         */
        fun greenwichSiderealTime(jd: Double): Double {
            val dn = floor(jd)
            val t = (jd - 51544.5) / 36525.0
            // 7.27220521664304e-05 is 2π / 86400: seconds of the day to radians
            return 7.27220521664304e-05 * scaledFraction(
                (dn - 51544.5) / 36525.0 * 8.640184812866E06 + 24110.54841
                        + (jd - dn) * 86400.0 * 1.0027379093
                        + (0.093104 - 6.2e-06 * t) * t * t,
                86400.0
            )
        }

        private const val MILLISEC_MIN = 60_000L
        private const val MILLISEC_DAY = 24 * 60 * 60 * 1000L
        private const val MILLISEC_HOUR = 60 * 60 * 1000L
        private const val MILLISEC_SEC = 1000L
    }
}
