/*
 * Wraps one java.util.Calendar and forwards field reads and writes, millisecond time access and
 * clearing to it, so callers such as DateTimeUtil can work through a single held instance.
 */
package app.time

import java.util.Calendar

class CalendarWrapper {
    private val calendar: Calendar

    constructor(nativeCalendar: Calendar) {
        this.calendar = nativeCalendar
    }

    fun get(fieldNumber: Int): Int {
        return calendar.get(fieldNumber)
    }

    fun setTimeMillis(timeMillis: Long) {
        calendar.setTimeInMillis(timeMillis)
    }

    fun setDateTime(year: Int, month: Int, date: Int, hour: Int, minute: Int, second: Int, millis: Int) {
        // The six-value Calendar.set leaves MILLISECOND untouched, so it is set separately.
        calendar.set(year, month, date, hour, minute, second)
        calendar.set(Calendar.MILLISECOND, millis)
    }

    val timeMillis: Long
        get() = calendar.getTimeInMillis()

    fun clear() {
        calendar.clear()
    }

    operator fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }
}
