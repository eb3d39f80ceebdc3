/*
 * Formats and parses times held as fractional hours or elapsed seconds, builds day and date
 * strings in a language-dependent order, and does small calendar arithmetic. Unit labels come from
 * Strings.localize through shortText, with short built-in English text as the fallback.
 */
package app.time

import app.util2.AngleUtils
import i18n.Strings
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object TimeText {

    @JvmStatic
    fun parseTime(value: String?): Float {
        value ?: return Float.NaN
        // The whole string must match; e.g. -5:30 gives -5.5 and 7:15 gives 7.25, while a seconds
        // part is accepted and ignored.
        val m = TIME_PATTERN.matchEntire(value)?: return Float.NaN
        val sign = if (m.groupValues[1].isEmpty()) 1 else -1
        return (sign * (m.groupValues[2].toInt() + m.groupValues[3].toInt() / (60f))).toFloat()
    }

    @JvmStatic
    fun formatTimeAgo(elapsed: Float, addSeconds: Boolean = false): String {
        check(!elapsed.isNaN())

        var time = elapsed
        var sign = false
        if( time < 0 ) {
            sign = true
            time = -time
        }

        // elapsed is in seconds; e.g. 3725 gives 62 minutes and 1 hour, so with the fallback
        // labels the text is 1 h 02 min, or 1 h 02 min 05s when seconds are added.
        val totalMinutes = floor( time / 60.0).toInt()
        val totalHours = floor( totalMinutes / 60.0).toInt()
        val days = floor( totalHours / 24.0).toInt()

        // A day or more replaces the whole text with a day count.
        if (days > 0) {
            return if (days == 1) "1 " + Strings.localize("day ago") else days.toString() + " " + Strings.localize("days ago")
        }

        // A negative elapsed gets a leading +, and exactly zero gets no sign.
        var s = if( sign ) "+" else ""
        if( time == 0f ) s = ""
        if (totalHours != 0) {
            s += totalHours.toString() + " " + shortText("id_short_hour") + " "
        }
        var minutes = (totalMinutes % 60).toString()
        // Minutes are padded only when an hour count comes before them.
        if (totalHours != 0) {
            minutes = TimeText.padTwoDigits(totalMinutes % 60)
        }
        s += minutes + " " + shortText("id_short_minute")
        if( addSeconds) {
            val seconds = (time % 60).toInt()
            s += " " + padTwoDigits(seconds) +
                    shortText("id_short_second")
        }

        return Strings.format( "{0} ago", s)
    }

    @JvmStatic
    fun daysBeforeMonth(month: Int, year: Int): Long {
        var sum: Long = 0
        // month is 1-based; starting from 30 days per month, each nested step adds the correction
        // for the months passed, with leap years judged by year % 4 alone. E.g. month 3 gives 59,
        // or 60 when year % 4 is 0, and month 12 gives 334.
        if (month > 1) {
            sum++
            if (month > 2) {
                sum -= (if (year % 4 == 0) 1 else 2).toLong()
                if (month > 3) {
                    sum += 1
                    if (month > 5) {
                        sum++
                        if (month > 7) {
                            sum++
                            if (month > 8) {
                                sum++
                                if (month > 10) {
                                    sum++
                                }
                            }
                        }
                    }
                }
            }
        }
        sum += (month - 1) * 30
        return sum
    }

    /**
     * Returns true when hour is between from and to
     * works also if to < from
     */
    @JvmStatic
    fun isHourInRange(hour: Float, from: Float, to: Float): Boolean {
        var h = hour
        var toH = to
        if (toH < from) {
            toH += 24f
            if (h < from) h += 24f
        }
        return h > from && h < toH
    }

    @JvmStatic
    fun formatHoursMinutes(time: Float): String? {
        if (time.isNaN()) {
            return null
        }

        val d = time.toDouble()
        var hours = floor(d).toInt()
        // Negative hours truncate toward zero, and the minute part carries no sign, since only its
        // absolute value is printed.
        if (time < 0) {
            hours = -floor(-d).toInt()
        }
        var s = hours.toString() + ":" +
                padTwoDigits(abs((AngleUtils.getFraction(time) * 60f).roundToInt()))

        return s
    }

    @JvmStatic
    fun formatDuration(time: Float): String? {
        if (time.isNaN()) {
            return null
        }

        val d = time.toDouble()
        var hours = floor(d).toInt()
        if (time < 0) {
            hours = -floor(-d).toInt()
        }
        var s = ""
        // A zero hour count is left out, leaving only the minutes text.
        if (hours != 0) {
            s += hours.toString() + " " + shortText("id_short_hour") + " "
        }

        s += abs((AngleUtils.getFraction(time) * 60f).roundToInt()).toString() + " " +
                shortText("id_short_minute")

        return s
    }

    @JvmStatic
    fun formatGmtOffset(timezoneOffset: Float): String {
        // Offsets wrap at 24 hours; the hour truncates toward zero, so -5.5 gives h = -5 and m = 30.
        val tz = timezoneOffset % 24
        val h = tz.toInt()
        val sb = StringBuilder()
        sb.append("GMT")
        if (tz >= 0) {
            sb.append("+")
        } else {
            sb.append("-")
        }
        // A one-digit hour gets a leading zero, and minutes are floored; e.g. 5.75 gives GMT+0545.
        if (h / 10 == 0) {
            sb.append("0")
        }
        sb.append(abs(h))
        val m = floor(60.0 * abs(tz - h)).toInt()
        if (m / 10 == 0) {
            sb.append("0")
        }
        sb.append(m)
        return sb.toString()
    }

    /**
     * Get combined day-month string
     */
    @JvmStatic
    fun formatDayMonthDate(dayText: String, monthText: String, dateText: String, lang: String): String {
        // For ja the order is month, then date with 日, then day; every other language uses day,
        // month, date.
        return when (lang) {
            "ja" -> "$monthText${dateText}日 $dayText"
            else -> "$dayText $monthText $dateText"
        }
    }

    /**
     * Get combined day-date string
     */
    @JvmStatic
    fun formatDayDate(dayText: String, dateText: String, lang: String): String {
        return when (lang) {
            "ja" -> "${dateText}日 $dayText"
            else -> "$dayText $dateText"
        }
    }

    @JvmStatic
    fun padTwoDigits(v: Int): String {
        var minutes = v.toString()
        // Only one-character results are padded: 7 becomes 07, while -5 and 123 stay as they are.
        if (minutes.length == 1) {
            minutes = "0$minutes"
        }
        return minutes
    }

    // No locale data ships: where the lookup gives the id back, the short English text is used.
    private val shortTexts = mapOf("id_short_hour" to "h", "id_short_minute" to "min", "id_short_second" to "s")

    /**
     * When the lookup returns the id itself, the built-in text is used, and an id missing from the
     * map is returned unchanged.
     */
    private fun shortText(id: String): String = Strings.localize(id).let { if (it == id) shortTexts[id] ?: it else it }

    /**
     * Group 1 is the optional sign, group 2 the hours and group 3 the minutes; whitespace may
     * follow the sign.
     */
    private val TIME_PATTERN = Regex("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", RegexOption.IGNORE_CASE)
}
