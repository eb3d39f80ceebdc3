/*
 * Looks up a Western or Eastern Easter date for a year from a fixed table and returns it as the
 * timeMillis of a calendar from IsoDateFormat.currentCalendar(), with only its month and day of
 * month changed; years outside the table get April 16.
 */
package yo.lib.mp.model.location

import app.time.DateTimeUtil
import app.time.IsoDateFormat
import java.util.Calendar

object EasterDateFinder {

    /**
     * month counts from 1 (4 is April) and date is the day of the month.
     */
    private class EasterDate(val month: Int, val date: Int)

    /**
     * west and east hold that year's two dates; when both fall on the same day the entries are
     * equal, as in 2025.
     */
    private class Year(val west: EasterDate, val east: EasterDate)

    /**
     * Rows run one per year with no gaps, so index 0 is 2018 and the 21 rows reach 2038; the
     * lookup depends on this order.
     */
    private val dates = arrayOf(
        Year( EasterDate(4, 1),   EasterDate(4, 8) ),    // 2018
        Year( EasterDate(4, 21),  EasterDate(4, 28) ),   // 2019
        Year( EasterDate(4, 12),  EasterDate(4, 19) ),   // 2020
        Year( EasterDate(4, 4),   EasterDate(5, 2) ),    // 2021
        Year( EasterDate(4, 17),  EasterDate(4, 24) ),   // 2022
        Year( EasterDate(4, 9),   EasterDate(4, 16) ),   // 2023
        Year( EasterDate(3, 31),  EasterDate(5, 5) ),    // 2024
        Year( EasterDate(4, 20),  EasterDate(4, 20) ),   // 2025
        Year( EasterDate(4, 5),   EasterDate(4, 12) ),   // 2026
        Year( EasterDate(3, 28),  EasterDate(5, 2) ),    // 2027
        Year( EasterDate(4, 16),  EasterDate(4, 16) ),   // 2028
        Year( EasterDate(4, 1),   EasterDate(4, 8) ),    // 2029
        Year( EasterDate(4, 21),  EasterDate(4, 28) ),   // 2030
        Year( EasterDate(4, 13),  EasterDate(4, 13) ),   // 2031
        Year( EasterDate(3, 28),  EasterDate(5, 2) ),    // 2032
        Year( EasterDate(4, 17),  EasterDate(4, 24) ),   // 2033
        Year( EasterDate(4, 9),   EasterDate(4, 9) ),    // 2034
        Year( EasterDate(3, 25),  EasterDate(4, 29) ),   // 2035
        Year( EasterDate(4, 13),  EasterDate(4, 20) ),   // 2036
        Year( EasterDate(4, 5),   EasterDate(4, 5) ),    // 2037
        Year( EasterDate(4, 25),  EasterDate(4, 25) )    // 2038
    )

    fun find(year: Int, isWest: Boolean): Long {
        val calendar = IsoDateFormat.currentCalendar()
        val c2 = IsoDateFormat.currentCalendar()
        c2.clear()
        c2.setTimeMillis(DateTimeUtil.getTimezoneOffsetHours())
        // For example, 2024 gives index 6, whose west entry is March 31 and whose east entry is
        // May 5.
        val i = year - 2018
        // Any year before 2018 or after 2038 falls through to April 16 instead of a table entry.
        if (i < 0 || i > dates.size - 1) {
            calendar.set(Calendar.MONTH, Calendar.APRIL)
            calendar.set(Calendar.DATE, 16)
            return calendar.timeMillis
        }
        val d = dates[i]
        val date = if (isWest) d.west else d.east
        // The table stores months from 1, but Calendar.MONTH takes months from 0, so April (4)
        // becomes 3.
        calendar.set(Calendar.MONTH, date.month - 1)
        calendar.set(Calendar.DATE, date.date)
        return calendar.timeMillis
    }
}
