/*
 * Converts between millisecond timestamps and calendar fields, text and time zones, and treats 0
 * as an unset date throughout. Field reads, parsing and formatting get a CalendarWrapper from the
 * event loop, or a fallback one, on each call. The fractional-time, rounding and day-count helpers
 * use plain division on the raw millisecond value. now is a process-wide clock: it returns an
 * override date when one is set, and otherwise the system time shifted by a minute offset.
 * setOverrideDate announces its change through onChange, while setTimezoneOffset changes now
 * without any event.
 */
package app.time

import app.core2.getEventLoop
import app.core2.logInfo
import app.core2.newEnglishCalendar
import app.core2.newGmtCalendar
import app.core2.nowMillis
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import java.util.Calendar

object DateTimeUtil {
    const val MILLISECONDS_PER_DAY = 86400000L
    private var ignoreTimezoneOffset = false
    /**
     * Offset in minutes that now adds to the system time; e.g. 120 adds 7,200,000 ms.
     */
    private var timezoneOffset = 0
    /**
     * When nonzero, now returns this value as it stands instead of reading the system clock.
     */
    private var overrideDate: Long = 0

    /**
     * Matches year-month-day with an optional T hours:minutes[:seconds] part, then either an
     * optional fraction before Z or a ±hh[:mm] zone; IGNORE_CASE lets a lowercase t or z match.
     */
    private val isoPattern = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?((.[0-9]+)?Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE)

    // print local date and time
    @JvmStatic
    fun formatDateTime(ldate: Long): String? {
        // 0 is the unset value and formats to null; otherwise the calendar from calendar()
        // supplies the zone that IsoDateFormat uses.
        if (isEmpty(ldate)) return null
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return app.time.IsoDateFormat.formatDateTime(calendar)
    }

    @JvmStatic
    fun formatDate(ldate: Long): String? {
        if (isEmpty(ldate)) return null
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return app.time.IsoDateFormat.formatDate(calendar)
    }

    // hh:mm:ss
    @JvmStatic
    fun formatTime(ldate: Long): String? {
        // Each field is read through its own calendar lookup; e.g. hour 7, minute 5 and second 0
        // give 07:05:00.
        return if (ldate == 0L) null else TimeText.padTwoDigits(getHourOfDay(ldate)) + ":" +
                TimeText.padTwoDigits(getMinuteOfHour(ldate)) + ":" +
                TimeText.padTwoDigits(getSecondOfMinute(ldate))
    }

    @JvmStatic
    fun getDayOfMonth(ldate: Long): Int {
        // error() throws IllegalStateException for the unset value 0, while the formatters return
        // null for it instead.
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.DATE)
    }

    @JvmStatic
    fun getFractionalHours(ldate: Long): Float {
        if (isEmpty(ldate)) return Float.NaN
        // count it from midnight
        val millis = ldate / 1000 * 1000
        // Drops the milliseconds, then takes the remainder within a raw 86,400,000 ms day with no
        // zone applied; e.g. one day plus 5,400,500 ms gives 1.5.
        return (millis % MILLISECONDS_PER_DAY).toFloat() / (60 * 60 * 1000).toFloat()
    }

    @JvmStatic
    fun getFractionalMinutes(ldate: Long): Float {
        if (isEmpty(ldate)) return Float.NaN
        val millis = ldate / 1000 * 1000
        // Uses whole seconds only; e.g. a remainder of 90,000 ms within the hour gives 1.5.
        return (millis % (60 * 60 * 1000)).toFloat() / (60 * 1000).toFloat()
    }

    @JvmStatic
    fun getFractionalSeconds(ldate: Long): Float {
        if (isEmpty(ldate)) return Float.NaN
        // Unlike the hour and minute versions, this keeps the milliseconds; e.g. 61,500 ms into
        // the hour gives 1.5.
        val millis = ldate % (60 * 60 * 1000)
        return (millis % (60 * 1000)) / 1000.0f
    }

    @JvmStatic
    fun compareDates(ldate1: Long, ldate2: Long, includeYear: Boolean): Int {
        // When either date is unset, two equal values compare as 0 and any other pair gives 1,
        // whichever side is unset.
        if (isEmpty(ldate1) || isEmpty(ldate2)) return if (ldate1 == ldate2) 0 else 1
        var i: Int
        // Compares the year (if asked), then the month, then the day of month, and stops at the
        // first difference; the time of day is ignored.
        if (includeYear) {
            i = compareInts(getYear(ldate1), getYear(ldate2))
            if (i != 0) return i
        }
        i = compareInts(getMonth(ldate1), getMonth(ldate2))
        if (i != 0) return i
        i = compareInts(getDayOfMonth(ldate1), getDayOfMonth(ldate2))
        if (i != 0) return i
        return 0
    }

    @JvmStatic
    private fun compareInts(i1: Int, i2: Int): Int {
        return if (i1 < i2) -1 else if (i1 > i2) 1 else 0
    }

    @JvmStatic
    fun getMonth(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.MONTH)
    }

    /**
     * Local day of week
     */
    @JvmStatic
    fun getDayOfWeek(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    @JvmStatic
    fun getYear(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.YEAR)
    }

    @JvmStatic
    fun getSecondOfMinute(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.SECOND)
    }

    @JvmStatic
    fun hasFormattedText(timeFormat: TimeFormat, ldate: Long): Boolean {
        return "" != timeFormat.format(ldate)
    }

    fun isUnset(ldate: Long) = isEmpty(ldate)

    // return true if ldate is NaN
    @JvmStatic
    fun isEmpty(ldate: Long): Boolean {
        return ldate == 0L
    }

    @JvmStatic
    fun parseDate(value: String?): Long {
        // Null or empty text gives the unset value 0; otherwise IsoDateFormat fills the calendar
        // from calendar() and that calendar's millis are returned.
        if ("" == value || null == value) return 0
        val calendar = calendar()
        return IsoDateFormat.parseDate(calendar, value).timeMillis
    }

    @JvmStatic
    fun parseDateLocal(value: String?): Long {
        if ("" == value || null == value) return 0
        val calendar = calendar()
        return IsoDateFormat.parseDateTime(calendar, value).timeMillis
    }

    @JvmStatic
    fun setOverrideDate(date: Long) {
        // The value is stored before onChange fires, so listeners already read the new now;
        // passing 0 hands now back to the system clock.
        overrideDate = date
        onChange.dispatch(null)
    }

    @JvmStatic
    fun setTimezoneOffset(offset: Int) {
        timezoneOffset = offset
    }

    @JvmStatic
    fun getTimezoneOffset(): Int = timezoneOffset

    /**
     * Add fractional hours to the start of the day of Date
     */
    @JvmStatic
    fun addHours(date: Long, hours: Float): Long {
        if (isEmpty(date)) error("date is NaN")
        // Hours count from the start of the raw 24-hour day, not from date itself; e.g. 6.5 hours
        // adds 23,400,000 ms to that start.
        val h = getStartOfDay(date)
        return h + ((3600000L * hours).toLong())
    }

    // round date of time slot down to the hour
    @JvmStatic
    fun roundToHour(datetime: Long): Long {
        // 0 stays 0 here because toHours would throw on it; e.g. 3,700,000 rounds down to
        // 3,600,000.
        return if (datetime == 0L) {
            0
        } else toHours(datetime) * 3600000L
    }

    @JvmStatic
    fun roundToMinute(datetime: Long): Long {
        return if (datetime == 0L) {
            0
        } else toMinutes(datetime) * 60000L
    }

//region Date & Time

    @JvmStatic
    fun getMinuteOfHour(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.MINUTE)
    }

    @JvmStatic
    fun getHourOfDay(ldate: Long): Int {
        if (isEmpty(ldate)) error("ldate is NaN")
        val calendar = calendar()
        calendar.setTimeMillis(ldate)
        return calendar.get(Calendar.HOUR_OF_DAY)
    }

//endregion

//region Days

    /**
     * Get day count since the epoch
     */
    @JvmStatic
    fun toDayCount(datetime: Long): Long {
        // Counts whole 86,400,000 ms days by integer division; toDays computes the same value.
        return if (datetime == 0L) {
            0
        } else datetime / MILLISECONDS_PER_DAY
    }

    /**
     * Create timestamp for the start of the date
     */
    @JvmStatic
    fun getStartOfDay(date: Long): Long {
        return if (date == 0L) date else floorToDay(date)
    }

    @JvmStatic
    fun toDays(datetime: Long): Long {
        return if (datetime == 0L) 0 else datetime / MILLISECONDS_PER_DAY
    }

    @JvmStatic
    fun daysBetween(date1: Long, date2: Long): Long {
        // Both sides are first cut to whole days, so two times on the same raw day give 0, and a
        // later date1 gives a positive count.
        return toDays(date1) - toDays(date2)
    }

    @JvmStatic
    fun floorToDay(l: Long): Long {
        if (isEmpty(l)) return l
        // Integer division drops the time within the day; e.g. 90,000,000 becomes 86,400,000. A
        // time within the first day yields 0, which is logged and still returned.
        val dayTime = l / MILLISECONDS_PER_DAY
        val res = dayTime * MILLISECONDS_PER_DAY
        if (res == 0L) {
            logInfo("l is 0")
        }
        return res
    }

//endregion

//region Hours

    @JvmStatic
    fun toHours(ldate: Long): Long {
        if (isEmpty(ldate)) error("ldate is NaN")
        return ldate / (60 * 60 * 1000)
    }

    @JvmStatic
    fun toMinutes(ldate: Long): Long {
        if (isEmpty(ldate)) error("ldate is NaN")
        return ldate / (60 * 1000)
    }

    @JvmStatic
    fun toUtc(localTime: Long, timezoneHours: Float): Long {
        // An unset local time throws here, whereas toLocal returns 0 for an unset input.
        if (isEmpty(localTime)) {
            error("localTime is NaN")
        } else {
            // NaN selects the default calendar's current zone offset plus its DST offset;
            // otherwise hours become ms, e.g. 5.5 gives 19,800,000, and that amount is subtracted.
            val tzMs: Long = if (timezoneHours.isNaN()) {
                // use the default calendar's zone and DST offsets
                val c = defaultCalendar()
                (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)).toLong()
            } else {
                (timezoneHours * 3600000L).toLong()
            }
            return localTime - tzMs
        }
    }

    @JvmStatic
    fun toLocal(utcTime: Long, timezoneHours: Float): Long {
        if (isEmpty(utcTime)) {
            return 0
        } else {
            if (timezoneHours.isNaN()) {
                val c = defaultCalendar()
                return utcTime + (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET))
            } else {
                val localTime = utcTime + (timezoneHours * 3600000L).toLong()
                // A result inside the first raw day is only logged and is still returned.
                if (localTime < MILLISECONDS_PER_DAY) {
                    logInfo("time < day")
                }
                return localTime
            }
        }
    }

    @JvmStatic
    val now: Long
        get() {
            // The override wins whenever it is set; otherwise the system clock is shifted by
            // timezone_offset minutes, e.g. 60 adds 3,600,000 ms.
            return if (overrideDate == 0L) nowMillis() + timezone_offset.toLong() * 60000L else overrideDate
        }

    /**
     * The same as now, in the call form most callers use.
     */
    @JvmStatic
    fun now(): Long = now

    @JvmStatic
    fun getTimezoneOffsetHours(): Long {
        val c = defaultCalendar()
        // The zone plus DST offset in ms is turned into hours, e.g. 3,600,000 into 1.0. The
        // returned value is now shifted by that amount through nowAtOffset, so it is a timestamp
        // and not a count of hours.
        return nowAtOffset((c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)).toFloat() / 1000 / 60 / 60)
    }

    // return current timestamp, shifted to timezone plus UTC
    @JvmStatic
    fun nowAtOffset(tzHours: Float): Long {
        // now already carries any minute offset or override, and toLocal adds tzHours on top of
        // it; NaN uses the default calendar's offsets.
        return toLocal(now, tzHours)
    }

    private fun defaultCalendar(): CalendarWrapper {
        // Falls back to newEnglishCalendar() when there is no event loop or it gives no default
        // calendar; here it is read only for zone and DST offsets.
        val r = getEventLoop()?.defaultCalendar()
        return r ?: newEnglishCalendar()
    }

    private fun calendar(): CalendarWrapper {
        // Falls back to newGmtCalendar() when the event loop gives no calendar; this calendar
        // backs every field read, parse and format in this object.
        val eventLoop = getEventLoop()
        val calendar = eventLoop?.calendar()
        return calendar ?: newGmtCalendar()
    }

    @JvmStatic
    fun toDisplayString(ldate: Long): String? {
        return formatDateTime(ldate)
    }

//endregion


    @JvmField
    var onChange = EventSignal<Event>()

    /**
     * Reads 0 while ignoreTimezoneOffset is set, and otherwise the minute offset stored by
     * setTimezoneOffset.
     */
    @JvmStatic
    val timezone_offset: Int
        get() = if (ignoreTimezoneOffset) 0 else DateTimeUtil.timezoneOffset

    @JvmStatic
    fun makeDate(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        // month is 1-based here and is converted to Calendar's 0-based field, so month 3 sets
        // MONTH 2. clear() first removes fields left over from earlier use of the calendar, and
        // milliseconds are forced to 0.
        val calendar = calendar()
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DATE, day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeMillis
    }

}
